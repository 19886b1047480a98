// Local Parse backend for the app's runs and tests (a stand-in for the app's hosted Parse server):
// the parse-server package on a private PostgreSQL cluster, with the app's cloud code and a mail
// adapter that writes each mail to a file. Started by ../start-hosts.sh.
const path = require('path');

const env = process.env;
const dataDir = env.BEYOND_HOSTS_DIR || path.resolve(__dirname, '../../target/hosts');
// parse-server's default logger is made when the package loads, in ./logs unless this is set.
env.PARSE_SERVER_LOGS_FOLDER = env.PARSE_SERVER_LOGS_FOLDER || path.join(dataDir, 'logs');
const { ParseServer } = require('parse-server');
const serverURL = 'http://127.0.0.1:1337/parse';

ParseServer.startApp({
  appId: env.BEYOND_PARSE_APP_ID || 'beyond-test-app',
  masterKey: env.BEYOND_PARSE_MASTER_KEY || 'beyond-test-master',
  clientKey: env.BEYOND_PARSE_CLIENT_KEY || 'beyond-test-client',
  databaseURI: env.BEYOND_PARSE_DB || 'postgres://postgres@127.0.0.1:5433/parse',
  cloud: path.join(__dirname, 'cloud/main.js'),
  host: '127.0.0.1',
  port: 1337,
  mountPath: '/parse',
  serverURL,
  publicServerURL: serverURL,
  appName: 'Beyond',
  logsFolder: env.PARSE_SERVER_LOGS_FOLDER,
  verifyUserEmails: true,
  preventLoginWithUnverifiedEmail: false,
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
  emailAdapter: {
    module: path.join(__dirname, 'cloud/file-mail-adapter.js'),
    options: { file: env.BEYOND_MAIL_FILE || path.join(dataDir, 'mail.jsonl') },
  },
}).catch((e) => {
  console.error(e);
  process.exit(1);
});
