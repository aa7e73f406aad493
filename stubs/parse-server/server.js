// Local stand-in for the app's Parse back end (stubs/parse-server): runs the real npm package
// parse-server on the PostgreSQL database that start.sh prepares, on loopback only, with the
// app's cloud code (main.js), e-mail verification through the file mail adapter
// (mail-adapter.js) and files kept on disk. Started and stopped by start.sh / stop.sh, which pass:
//   PARSE_DATABASE_URI  postgres://...@127.0.0.1:<port>/smartcontrol (required)
//   PARSE_MASTER_KEY    master key, kept on the server side only (required)
//   PARSE_PORT          HTTP port on 127.0.0.1 (default 1337); the API is mounted at /parse
//   PARSE_STATE_DIR     where uploaded files and logs go (default /tmp/smartcontrol-parse)
//   PARSE_MAIL_FILE     where the mail adapter writes the links (default $PARSE_STATE_DIR/mail.log)
// The app's string resources application_id / client_id / url name the values below.
'use strict';

const fs = require('fs');
const path = require('path');

const APP_ID = 'smartcontrol';
const CLIENT_KEY = 'smartcontrol-client';
const HOST = '127.0.0.1';
const PORT = parseInt(process.env.PARSE_PORT || '1337', 10);
const MOUNT = '/parse';
const SERVER_URL = `http://${HOST}:${PORT}${MOUNT}`;
const STATE_DIR = path.resolve(process.env.PARSE_STATE_DIR || '/tmp/smartcontrol-parse');
const MAIL_FILE = path.resolve(process.env.PARSE_MAIL_FILE || path.join(STATE_DIR, 'mail.log'));

for (const name of ['PARSE_DATABASE_URI', 'PARSE_MASTER_KEY']) {
  if (!process.env[name]) {
    console.error(`${name} is not set; start the server with start.sh`);
    process.exit(2);
  }
}

// The files adapter keeps files under ./files of the working directory, and parse-server's
// logger opens ./logs when it is loaded: both go to the state directory.
fs.mkdirSync(STATE_DIR, { recursive: true });
process.chdir(STATE_DIR);
process.env.PARSE_SERVER_LOGS_FOLDER = path.join(STATE_DIR, 'logs');

const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const FileMailAdapter = require('./mail-adapter');

ParseServer.startApp({
  appId: APP_ID,
  clientKey: CLIENT_KEY,
  masterKey: process.env.PARSE_MASTER_KEY,
  masterKeyIps: ['127.0.0.1', '::1'],
  databaseURI: process.env.PARSE_DATABASE_URI,
  host: HOST,
  port: PORT,
  mountPath: MOUNT,
  serverURL: SERVER_URL,
  publicServerURL: SERVER_URL,
  // Cloud code reaches the server over HTTP on loopback: parse-server 9.10's in-process
  // route (directAccess) fails to match routes under express 5.
  directAccess: false,
  cloud: path.join(__dirname, 'main.js'),
  appName: 'SmartControl',
  // The app makes its classes (Room, Device, Group, Credential, LightingFavorite, Preferences)
  // from the client, on an empty database.
  allowClientClassCreation: true,
  verifyUserEmails: true,
  emailAdapter: new FileMailAdapter({ file: MAIL_FILE }),
  filesAdapter: new FSFilesAdapter(),
  logsFolder: path.join(STATE_DIR, 'logs'),
}).then(() => {
  console.log(`parse-server ${APP_ID} listening on ${SERVER_URL}; mail file ${MAIL_FILE}`);
}).catch(error => {
  console.error('parse-server failed to start:', error);
  process.exit(1);
});
