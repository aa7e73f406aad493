// Cloud code of the local parse-server stand-in (stubs/parse-server): the three cloud functions
// the app calls through ParseCloud.callFunctionInBackground, written from their callers.
//   renewSession         LoginActivity.renewParseSession            params {session}
//   resendVerifyEmail    cloud.AuthenticatorActivity.onResendLink   params {email}
//   getZigbeeCredentials (installwizard.)DeviceWizardActivity        params {session}
// They work on the server's own data (_Session, _User, Credential).
'use strict';

const crypto = require('crypto');

function randomHex(length) {
  return crypto.randomBytes(Math.ceil(length / 2)).toString('hex').slice(0, length);
}

// The session named by params.session (the caller's session token), with its user. A missing,
// unknown or expired token, or one of another user than the request's, is INVALID_SESSION_TOKEN,
// the code the app logs out on.
async function callerSession(request) {
  const token = request.params.session;
  if (typeof token !== 'string' || token.length === 0) {
    throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Missing session token');
  }
  const session = await new Parse.Query('_Session')
    .equalTo('sessionToken', token)
    .include('user')
    .first({ useMasterKey: true });
  if (!session || !session.get('user')) {
    throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Invalid session token');
  }
  const expiresAt = session.get('expiresAt');
  if (expiresAt && expiresAt.getTime() < Date.now()) {
    throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Session token is expired.');
  }
  if (request.user && request.user.id !== session.get('user').id) {
    throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Session token is not the caller\'s');
  }
  return session;
}

// Pushes the caller's session expiry a full session length (the server's sessionLength) ahead.
// The app ignores the result and only logs errors.
Parse.Cloud.define('renewSession', async request => {
  const session = await callerSession(request);
  const lengthSeconds = (request.config && request.config.sessionLength) || 31536000;
  const expiresAt = new Date(Date.now() + lengthSeconds * 1000);
  // The SDK's Parse.Session keeps expiresAt read-only; a plain object of class _Session with the
  // session's id sends the change, which the server takes with the master key.
  const update = new Parse.Object('_Session');
  update.id = session.id;
  update.set('expiresAt', expiresAt);
  await update.save(null, { useMasterKey: true });
  return { expiresAt };
});

// Sends the e-mail verification link again to the account of that address. The app matches the
// error texts exactly (SCRIPT_ERROR, 141): INVALID_USER when no account has that address,
// EMAIL_VERIFIED when the address is already verified.
Parse.Cloud.define('resendVerifyEmail', async request => {
  const email = request.params.email;
  if (typeof email !== 'string' || email.length === 0) {
    throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'INVALID_USER');
  }
  const user = await new Parse.Query(Parse.User)
    .equalTo('email', email)
    .first({ useMasterKey: true });
  if (!user) {
    throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'INVALID_USER');
  }
  if (user.get('emailVerified') === true) {
    throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'EMAIL_VERIFIED');
  }
  await Parse.User.requestEmailVerification(email, { useMasterKey: true });
  return { email };
});

// The caller's ZigBee mesh credentials: the Credential object with service "zigbee" owned by the
// caller, made on the first call. The app reads client_id as the ZigBee mesh name, access_token as
// its password and refresh_token as the long term key (the controller uses 16 bytes of it); the
// sync downloads the same object with the user's other Credentials.
Parse.Cloud.define('getZigbeeCredentials', async request => {
  const session = await callerSession(request);
  const user = session.get('user');
  let credential = await new Parse.Query('Credential')
    .equalTo('owner', user)
    .equalTo('service', 'zigbee')
    .ascending('createdAt')
    .first({ useMasterKey: true });
  if (!credential) {
    credential = new Parse.Object('Credential');
    credential.set('owner', Parse.User.createWithoutData(user.id));
    credential.set('service', 'zigbee');
    // The mesh name is the user's home mesh name (the app names its mesh after the first 8
    // characters of the user id, and its scanner takes in only devices under that name); name and
    // password fit the 16 bytes the controller keeps.
    credential.set('client_id', user.id.substring(0, 8));
    credential.set('access_token', randomHex(8));
    credential.set('refresh_token', randomHex(16));
    credential.set('expires', 0);
    const acl = new Parse.ACL(user);
    credential.setACL(acl);
    await credential.save(null, { useMasterKey: true });
  }
  return credential;
});
