// Mail adapter for the local Parse backend: instead of sending, it appends each mail as one JSON
// line ({at, type, to, subject, text, link, user}) to options.file, so a run or test can follow
// the verification or password-reset link.
const fs = require('fs');
const path = require('path');

module.exports = function FileMailAdapter(options) {
  const file = options.file;
  fs.mkdirSync(path.dirname(file), { recursive: true });

  function write(type, mail) {
    const line = Object.assign({ at: new Date().toISOString(), type }, mail);
    fs.appendFileSync(file, JSON.stringify(line) + '\n');
    return Promise.resolve();
  }

  function fromLink(type, { link, appName, user }) {
    return write(type, {
      to: user.get('email') || user.get('username'),
      appName,
      link,
      user: { objectId: user.id, username: user.get('username'), email: user.get('email') },
    });
  }

  return {
    sendMail: ({ to, subject, text }) => write('mail', { to, subject, text }),
    sendVerificationEmail: (o) => fromLink('verifyEmail', o),
    sendPasswordResetEmail: (o) => fromLink('passwordReset', o),
  };
};
