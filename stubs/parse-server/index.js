// Stand-in for the gartara app's real (unavailable) Parse backend: Parse Server on PostgreSQL, 127.0.0.1:1337/parse.
const fs = require('fs');
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const PORT = 1337, HOST = '127.0.0.1';
const serverURL = `http://${HOST}:${PORT}/parse`;
const DATA_DIR = '/tmp/backend';

// Fake mail adapter: records every mail in memory; GET /test-mails lists them.
const mails = [];
const emailAdapter = {
  sendMail(o) { mails.push({ kind: 'mail', to: o.to, subject: o.subject, text: o.text }); return Promise.resolve(); },
  sendPasswordResetEmail({ link, appName, user }) {
    mails.push({ kind: 'passwordReset', to: user.get('email'), link, appName });
    console.log('[fakeMail] passwordReset to', user.get('email'));
    return Promise.resolve();
  },
};

async function main() {
  // The files adapter stores files under <cwd>/files, so run from the data dir: files go to DATA_DIR/files.
  fs.mkdirSync(DATA_DIR, { recursive: true });
  process.chdir(DATA_DIR);
  const server = new ParseServer({
    databaseURI: 'postgres://gartara:gartara@127.0.0.1:5433/gartara',
    appId: 'gartara',
    clientKey: 'gartara-client',
    masterKey: 'gartara-master',
    serverURL,
    publicServerURL: serverURL,
    appName: 'Gartara',
    emailAdapter,
    // As parse.com: a reset for an unknown e-mail is an error, not a silent success.
    passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
    filesAdapter: new FSFilesAdapter(),
    // parse.com let anyone upload; 9.x refuses uploads without a session unless enableForPublic is set.
    fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
    cloud: path.join(__dirname, 'cloud.js'),
    allowClientClassCreation: true,
    allowCustomObjectId: true,
    silent: true,
  });
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  app.get('/test-mails', (req, res) => res.json(mails));
  app.listen(PORT, HOST, () => console.log(`parse-server ${require('parse-server/package.json').version} on ${serverURL}, data in ${DATA_DIR}`));
}

main().catch((e) => { console.error(e); process.exit(1); });
