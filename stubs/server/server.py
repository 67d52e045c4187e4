#!/usr/bin/env python3
# Stand-in for the vendor content server (port 80) and the member server (HTTPS, port 443), on 127.0.0.1, with
# the sample data in stubs/site (getversion.php and install_android.php are plain files there). Makes its certificate at start and target/stub/trust.p12 (password changeit) for Java.
import hashlib, http.server, os, ssl, subprocess, threading, urllib.parse

SITE = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'site')
FOLDER = os.path.join(SITE, 'clients', 'amfa32')


class Handler(http.server.SimpleHTTPRequestHandler):
    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=SITE, **kwargs)

    def answer(self, text):
        body = text.encode()
        self.send_response(200)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        if url.path == '/app/user.cfm':
            query = dict(urllib.parse.parse_qsl(url.query))
            for name, password, number in (line.split() for line in open(FOLDER + '/users')):
                if query.get('username') == name and query.get('password') == hashlib.md5(password.encode()).hexdigest():
                    return self.answer('%s,%s|' % (name, number))
            self.answer('<span class="errortext"><b>Incorrect username or password</b></span>')
        else:
            super().do_GET()

    def do_POST(self):
        self.log_message('registration: %s', self.rfile.read(int(self.headers['Content-Length'])).decode())
        self.answer('OK')


os.makedirs('target/stub', exist_ok=True)
key, cert, store = 'target/stub/key.pem', 'target/stub/cert.pem', 'target/stub/trust.p12'
subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-subj', '/CN=www.union-local.example', '-addext',
                'subjectAltName=DNS:www.union-local.example', '-keyout', key, '-out', cert], check=True, capture_output=True)
if os.path.exists(store):
    os.remove(store)
subprocess.run(['keytool', '-importcert', '-noprompt', '-file', cert, '-keystore', store, '-storepass', 'changeit'], check=True)
secure = http.server.ThreadingHTTPServer(('127.0.0.1', 443), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(cert, key)
secure.socket = context.wrap_socket(secure.socket, server_side=True)
threading.Thread(target=secure.serve_forever, daemon=True).start()
http.server.ThreadingHTTPServer(('127.0.0.1', 80), Handler).serve_forever()
