// Cloud code that the app calls (utils/DefaultModels.java, activities/ConfirmEmailActivity.java).

// {user: <user objectId>}: creates the user's first Place, shared with the user's household role,
// and returns it.
Parse.Cloud.define('createDefaultObjects', async (request) => {
  const userId = request.params.user;
  if (!userId) {
    throw new Parse.Error(Parse.Error.INVALID_QUERY, 'user is required');
  }
  const user = await new Parse.Query(Parse.User).get(userId, { useMasterKey: true });

  const acl = new Parse.ACL();
  acl.setRoleReadAccess('householdOf_' + user.id, true);
  acl.setRoleWriteAccess('householdOf_' + user.id, true);

  const place = new Parse.Object('Place');
  place.set('owner', user);
  place.set('name', 'Minha Casa');
  place.set('color', 'AzulClaro');
  place.set('priceMultiplier', 0.5);
  place.setACL(acl);
  return place.save(null, { useMasterKey: true });
});

// {user: <username, which is the e-mail>}: sends the verification mail again.
Parse.Cloud.define('resendVerification', async (request) => {
  const username = request.params.user;
  const user = await new Parse.Query(Parse.User)
    .equalTo('username', username)
    .first({ useMasterKey: true });
  if (!user) {
    throw new Parse.Error(Parse.Error.EMAIL_NOT_FOUND, 'No user found with username ' + username);
  }
  await Parse.User.requestEmailVerification(user.get('email'), { useMasterKey: true });
  return 'sent';
});
