// Stand-in mail adapter for the local parse-server (stubs/parse-server): instead of sending
// e-mail it appends each message (verification link, password reset link, any other mail) to a
// file on this machine, one JSON object a line, so that a run or a test can read the link and
// follow it. The file is options.file (server.js passes PARSE_MAIL_FILE).
//
// A line looks like:
// {"time":"2024-01-01T00:00:00.000Z","type":"verify","to":"a@b.c","username":"a@b.c","appName":"SmartControl","link":"http://127.0.0.1:1337/parse/..."}
'use strict';

const fs = require('fs');
const path = require('path');

class FileMailAdapter {
  constructor(options = {}) {
    if (!options.file) {
      throw new Error('FileMailAdapter needs options.file');
    }
    this.file = path.resolve(options.file);
    fs.mkdirSync(path.dirname(this.file), { recursive: true });
  }

  _write(entry) {
    const line = JSON.stringify({ time: new Date().toISOString(), ...entry }) + '\n';
    fs.appendFileSync(this.file, line);
    return Promise.resolve();
  }

  _userFields(user) {
    const get = key => (user && typeof user.get === 'function' ? user.get(key) : user && user[key]);
    return { to: get('email') || get('username'), username: get('username') };
  }

  sendVerificationEmail({ link, appName, user }) {
    return this._write({ type: 'verify', ...this._userFields(user), appName, link });
  }

  sendPasswordResetEmail({ link, appName, user }) {
    return this._write({ type: 'reset', ...this._userFields(user), appName, link });
  }

  sendMail({ to, subject, text }) {
    return this._write({ type: 'mail', to, subject, text });
  }
}

module.exports = FileMailAdapter;
