#!/usr/bin/env python3
"""Stand-in for Amazon Cognito's user-pool service (awsJson1.1) and the company's backend API, which
can't be had here. One HTTPS process on 127.0.0.1; users and sessions in memory, scans under --data.
stdout: "READY <port>" once listening, "CODE <email> <six digits>" for each mailed code.
Usage: server.py [--port 443] [--cert CERT.pem --key KEY.pem] [--buildings FILE] [--data DIR]"""
import argparse, base64, hashlib, hmac, json, os, re, secrets, ssl, sys, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

ISS = "https://cognito-idp.us-east-1.amazonaws.com/us-east-1_localpool"
TTL, CODE_TTL = 3600, 24 * 3600
SECRET = secrets.token_bytes(32)  # signs every JWT of this run
LOCK = threading.Lock()
USERS = {}    # lower-cased username -> {username, password, confirmed, attrs, code, code_at}
TOKENS = {}   # jti of each live access token -> (user key, session id)
REFRESH = {}  # live refresh token -> (user key, session id, client id)
ARGS = None

class Fail(Exception):
    """An error answer: Cognito's 400 {"__type"} when kind is set, else the API's {"success":false}."""
    def __init__(self, kind, message, status=400):
        super().__init__(message)
        self.kind, self.status = kind, status

# ---- JWTs (HS256) and sessions ----
def b64(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()

def sign(text):
    return b64(hmac.new(SECRET, text.encode(), hashlib.sha256).digest())

def jwt(claims):
    text = b64(b'{"alg":"HS256","typ":"JWT","kid":"localpool"}') + "." + b64(json.dumps(claims).encode())
    return text + "." + sign(text)

def access_user_key(token):
    """The user key of a live access token (signed here, unexpired, not signed out), else None."""
    try:
        head, body, sig = token.split(".")
        claims = json.loads(base64.urlsafe_b64decode(body + "=" * (-len(body) % 4)))
        if not hmac.compare_digest(sig, sign(head + "." + body)) or claims["token_use"] != "access" \
                or claims["exp"] <= time.time():
            return None
    except (ValueError, TypeError, KeyError, AttributeError):
        return None
    with LOCK:
        live = TOKENS.get(claims.get("jti"))
        return live[0] if live and live[0] in USERS else None

def issue(key, client_id, session, with_refresh):
    """Tokens for one session of a user; LOCK held."""
    u, now, jti = USERS[key], int(time.time()), str(uuid.uuid4())
    base = {"sub": u["attrs"]["sub"], "iss": ISS, "iat": now, "auth_time": now, "exp": now + TTL,
            "client_id": client_id, "username": u["username"], "origin_jti": session}
    access = jwt({**base, "token_use": "access", "jti": jti, "scope": "aws.cognito.signin.user.admin"})
    idt = jwt({**base, "token_use": "id", "jti": str(uuid.uuid4()), "aud": client_id,
               "cognito:username": u["username"], "email": u["attrs"].get("email"),
               "name": u["attrs"].get("name", ""), "email_verified": u["confirmed"]})
    TOKENS[jti] = (key, session)
    out = {"AccessToken": access, "ExpiresIn": TTL, "IdToken": idt, "TokenType": "Bearer"}
    if with_refresh:
        out["RefreshToken"] = secrets.token_urlsafe(48)
        REFRESH[out["RefreshToken"]] = (key, session, client_id)
    return out

def end_sessions(match):
    """Forget every access and refresh token whose (user key, session) satisfies match; LOCK held."""
    for table in (TOKENS, REFRESH):
        for k in [k for k, v in table.items() if match(v[0], v[1])]:
            del table[k]

# ---- Cognito user-pool operations (op_<X-Amz-Target operation>) ----
def need(where, *names):
    for n in names:
        if not isinstance(where.get(n), str) or not where[n]:
            raise Fail("InvalidParameterException", f"1 validation error detected: Value null at '{n}' "
                                                    "failed to satisfy constraint: Member must not be null")
    return [where[n] for n in names]

def user(key):
    if key in USERS:
        return USERS[key]
    raise Fail("UserNotFoundException", "User does not exist.")

def mail_code(u):
    u["code"], u["code_at"], email = f"{secrets.randbelow(10 ** 6):06d}", time.time(), u["attrs"]["email"]
    print(f"CODE {email} {u['code']}", flush=True)
    local, _, domain = email.partition("@")
    return {"AttributeName": "email", "DeliveryMedium": "EMAIL", "Destination": f"{local[:1]}***@{domain[:1]}***"}

def op_SignUp(r):
    name, pw, _ = need(r, "Username", "Password", "ClientId")
    attrs = {a.get("Name"): a.get("Value") for a in r.get("UserAttributes") or [] if isinstance(a, dict)}
    if len(pw) < 8 or not re.search(r"\d", pw):
        raise Fail("InvalidPasswordException", "Password did not conform with policy: Password "
                   + ("not long enough" if len(pw) < 8 else "must have numeric characters"))
    if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", str(attrs.get("email") or "")):
        raise Fail("InvalidParameterException", "Attributes did not conform to the schema: email: "
                                                "The attribute is required")
    with LOCK:
        if name.lower() in USERS:
            raise Fail("UsernameExistsException", "An account with the given email already exists.")
        attrs.update(sub=str(uuid.uuid4()), email_verified="false")
        u = USERS[name.lower()] = {"username": name, "password": pw, "confirmed": False, "attrs": attrs}
        return {"UserConfirmed": False, "UserSub": attrs["sub"], "CodeDeliveryDetails": mail_code(u)}

def op_ConfirmSignUp(r):
    name, code, _ = need(r, "Username", "ConfirmationCode", "ClientId")
    with LOCK:
        u = user(name.lower())
        if u["confirmed"]:
            raise Fail("NotAuthorizedException", "User cannot be confirmed. Current status is CONFIRMED")
        if not u.get("code") or time.time() - u["code_at"] > CODE_TTL:
            raise Fail("ExpiredCodeException", "Invalid code provided, please request a code again.")
        if not hmac.compare_digest(code.strip().encode(), u["code"].encode()):
            raise Fail("CodeMismatchException", "Invalid verification code provided, please try again.")
        u.update(confirmed=True, code=None)
        u["attrs"]["email_verified"] = "true"
    return {}

def op_ResendConfirmationCode(r):
    name, _ = need(r, "Username", "ClientId")
    with LOCK:
        u = user(name.lower())
        if u["confirmed"]:
            raise Fail("InvalidParameterException", "User is already confirmed.")
        return {"CodeDeliveryDetails": mail_code(u)}

def op_InitiateAuth(r):
    flow, client = need(r, "AuthFlow", "ClientId")
    params = r.get("AuthParameters") if isinstance(r.get("AuthParameters"), dict) else {}
    with LOCK:
        if flow == "USER_PASSWORD_AUTH":
            name, pw = need(params, "USERNAME", "PASSWORD")
            u = user(name.lower())
            if not hmac.compare_digest(pw.encode(), u["password"].encode()):
                raise Fail("NotAuthorizedException", "Incorrect username or password.")
            if not u["confirmed"]:
                raise Fail("UserNotConfirmedException", "User is not confirmed.")
            result = issue(name.lower(), client, str(uuid.uuid4()), True)
        elif flow in ("REFRESH_TOKEN_AUTH", "REFRESH_TOKEN"):
            live = REFRESH.get(need(params, "REFRESH_TOKEN")[0])
            if not live or live[0] not in USERS or live[2] != client:
                raise Fail("NotAuthorizedException", "Invalid Refresh Token")
            result = issue(live[0], client, live[1], False)
        else:
            raise Fail("InvalidParameterException", f"AuthFlow {flow} is not served by this stand-in")
    return {"AuthenticationResult": result, "ChallengeParameters": {}}

def signed_in(r):
    key = access_user_key(need(r, "AccessToken")[0])
    if key is None:
        raise Fail("NotAuthorizedException", "Access Token has been revoked")
    return key

def op_GetUser(r):
    key = signed_in(r)
    with LOCK:
        u = USERS[key]
        attrs = [{"Name": "sub", "Value": u["attrs"]["sub"]}]
        attrs += [{"Name": k, "Value": v} for k, v in u["attrs"].items() if k != "sub"]
        return {"Username": u["username"], "UserAttributes": attrs}

def op_GlobalSignOut(r):
    key = signed_in(r)
    with LOCK:
        end_sessions(lambda k, _s: k == key)
    return {}

def op_RevokeToken(r):
    token, _ = need(r, "Token", "ClientId")
    with LOCK:
        live = REFRESH.get(token)
        if live:  # as in Cognito, revoking a refresh token also ends the access tokens it produced
            end_sessions(lambda _k, s: s == live[1])
    return {}

# ---- the company's API ----
def safe(name):
    """One harmless path component made from name, or None."""
    s = re.sub(r"[^\w. -]", "_", name or "").strip()
    return None if not s or set(s) <= {"."} else s

def scan_dir(building, scan):
    if not safe(building) or not safe(scan):
        raise Fail(None, "buildingId and scanId are required")
    return os.path.join(ARGS.data, safe(building), safe(scan))

def parse_multipart(ctype, body):
    """Form fields {name: text} and files [(field, filename, bytes)] of a multipart/form-data body."""
    m = re.search(r'boundary=(?:"([^"]+)"|([^;\s]+))', ctype)
    if not ctype.lower().startswith("multipart/form-data") or not m:
        raise Fail(None, "Expected multipart/form-data")
    fields, files = {}, []
    for part in body.split(b"--" + (m.group(1) or m.group(2)).encode())[1:]:
        if part.startswith(b"--"):
            break  # closing delimiter
        head, sep, content = part.partition(b"\r\n\r\n")
        content = content[:-2] if content.endswith(b"\r\n") else content
        disp = next((ln for ln in head.decode("utf-8", "replace").split("\r\n")
                     if ln.lower().startswith("content-disposition:")), "")
        params = {k.lower(): unquote(v1 or v2) for k, v1, v2 in
                  re.findall(r';\s*([\w*-]+)=(?:"((?:[^"\\]|\\.)*)"|([^;\s]*))', disp)}
        if sep and "filename" in params:
            files.append((params.get("name", ""), params["filename"], content))
        elif sep and "name" in params:
            fields[params["name"]] = content.decode("utf-8", "replace")
    return fields, files

def upload(kind, ctype, body):
    fields, files = parse_multipart(ctype, body)
    if not fields.get("buildingId") or not fields.get("scanId"):
        raise Fail(None, "buildingId and scanId are required")
    folder = scan_dir(fields["buildingId"], fields["scanId"])
    if kind in ("frames", "depth"):  # one part per file, stored in a subfolder
        folder, chosen = os.path.join(folder, kind), files
    else:  # one part named after the kind, stored at the scan folder's root
        default = "metadata.json" if kind == "metadata" else kind + ".csv"
        chosen = [(n, f or default, c) for n, f, c in files if n == kind][:1]
    names = [safe(os.path.basename(f.replace("\\", "/"))) for _n, f, _c in chosen]
    if not chosen or not all(names):
        raise Fail(None, f"No {kind} file with a usable file name in the request")
    os.makedirs(folder, exist_ok=True)
    for name, (_n, _f, content) in zip(names, chosen):
        with open(os.path.join(folder, name), "wb") as f:
            f.write(content)
    return {"success": True, "message": f"Stored {len(chosen)} {kind} file(s)", "count": len(chosen)}

def check(building, scan):
    folder = scan_dir(building, scan)
    exists, total = os.path.isdir(folder), sum(len(f) for _r, _d, f in os.walk(folder))
    frames = len(os.listdir(os.path.join(folder, "frames"))) if os.path.isdir(os.path.join(folder, "frames")) else 0
    message = (f"Scan ID already exists with {frames} frames" if frames else
               "Scan ID exists without frames" if exists else "Scan ID is available")
    return {"exists": exists, "hasData": total > 0, "isReserved": False, "frameCount": frames,
            "conflict": frames > 0, "message": message, "buildingId": building, "scanId": scan}

def buildings():
    try:  # read on every request, so a run may swap the file
        with open(ARGS.buildings, encoding="utf-8") as f:
            text = f.read()
        data = json.loads(text) if text.strip() else []
    except (OSError, ValueError) as e:
        raise Fail(None, f"Cannot read buildings data: {e}", 500)
    return {"success": True, "data": data, "message": f"Found {len(data)} buildings"}

def cleanup(body):
    try:
        email = str(json.loads(body or b"{}").get("email") or "").strip().lower()
    except (ValueError, AttributeError):
        email = ""
    if not email:
        raise Fail(None, "email is required")
    with LOCK:
        if email not in USERS:
            raise Fail(None, "No account found for this email", 404)
        if USERS[email]["confirmed"]:
            raise Fail(None, "Account is already verified")
        del USERS[email]
    return {"success": True, "message": "Unverified account deleted", "email": email}

# ---- HTTP ----
class Handler(BaseHTTPRequestHandler):
    protocol_version, server_version, timeout = "HTTP/1.1", "StandIn/1.0", 600
    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            out = bytearray()
            while size := int(self.rfile.readline().split(b";")[0].strip() or b"0", 16):
                out += self.rfile.read(size)
                self.rfile.readline()
            while self.rfile.readline().strip():
                pass  # trailers up to the blank line
            return bytes(out)
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n > 0 else b""
    def reply(self, status, obj, ctype="application/json", headers=()):
        data = json.dumps(obj, separators=(",", ":")).encode()  # compact: the app searches "conflict":true
        self.send_response(status)
        for k, v in (("Content-Type", ctype), ("Content-Length", str(len(data))), *headers):
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)
    def log_request(self, code="-", size="-"):  # one line per request on stderr
        op = getattr(self, "headers", None) and self.headers.get("X-Amz-Target", "").rpartition(".")[2]
        sys.stderr.write(f"stand-in: {self.command} {self.path}{' ' + op if op else ''} -> {code}\n")
    def log_message(self, fmt, *args):
        sys.stderr.write("stand-in: " + (fmt % args) + "\n")
    def do_GET(self):
        self.route("GET", b"")
    def do_POST(self):  # the body is always read, so a refused request leaves the connection usable
        self.route("POST", self.read_body())
    def route(self, method, body):
        path, target = urlsplit(self.path).path, self.headers.get("X-Amz-Target", "")
        try:
            if method == "POST" and path == "/" and target:
                return self.cognito(target, body)
            parts = [unquote(p) for p in path.strip("/").split("/")]
            if method == "POST" and parts == ["api", "auth", "cleanup-unverified"]:
                return self.reply(200, cleanup(body))
            if parts[:2] not in (["api", "buildings"], ["api", "scans"]):
                raise Fail(None, f"No route for {method} {path}", 404)
            auth = self.headers.get("Authorization", "")
            if not auth.startswith("Bearer ") or access_user_key(auth[7:].strip()) is None:
                raise Fail(None, "Unauthorized: missing, invalid or signed-out access token", 401)
            if method == "GET" and parts == ["api", "buildings"]:
                return self.reply(200, buildings())
            if method == "GET" and len(parts) == 5 and parts[2] == "check":
                return self.reply(200, check(parts[3], parts[4]))
            if method == "POST" and len(parts) == 4 and parts[2] == "upload" and parts[3] in (
                    "frames", "depth", "poses", "gps", "pressure", "metadata"):
                return self.reply(200, upload(parts[3], self.headers.get("Content-Type", ""), body))
            raise Fail(None, f"No route for {method} {path}", 404)
        except Fail as e:
            if e.kind:
                self.reply(400, {"__type": e.kind, "message": str(e)}, "application/x-amz-json-1.1",
                           (("x-amzn-RequestId", str(uuid.uuid4())), ("x-amzn-ErrorType", e.kind + ":")))
            else:
                extra = (("WWW-Authenticate", "Bearer"),) if e.status == 401 else ()
                self.reply(e.status, {"success": False, "message": str(e)}, headers=extra)
        except Exception as e:  # report it and keep serving
            self.log_message("error: %r", e)
            self.reply(500, {"__type": "InternalErrorException", "success": False, "message": repr(e)})
    def cognito(self, target, body):
        try:
            req = json.loads(body or b"{}")
        except ValueError:
            req = None
        if not isinstance(req, dict):
            raise Fail("SerializationException", "Request body is not a JSON object")
        service, _, op = target.partition(".")
        fn = globals().get("op_" + op) if service == "AWSCognitoIdentityProviderService" else None
        if fn is None:
            raise Fail("UnknownOperationException", f"Operation {target} is not served by this stand-in")
        self.reply(200, fn(req), "application/x-amz-json-1.1", (("x-amzn-RequestId", str(uuid.uuid4())),))

class Server(ThreadingHTTPServer):
    daemon_threads, ssl_context = True, None
    def finish_request(self, request, client_address):  # runs in the connection's own thread
        if self.ssl_context:
            try:
                request.settimeout(30)  # for the handshake; the handler then sets its own
                request = self.ssl_context.wrap_socket(request, server_side=True)
            except (ssl.SSLError, OSError) as e:
                return sys.stderr.write(f"stand-in: TLS handshake failed: {e}\n")
        try:
            Handler(request, client_address, self)
        finally:
            if self.ssl_context:
                self.shutdown_request(request)

def main():
    global ARGS
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--port", type=int, default=443, help="0 picks a free port (see the READY line)")
    p.add_argument("--cert", help="PEM certificate (with --key); without them plain HTTP is served")
    p.add_argument("--key", help="PEM private key")
    p.add_argument("--buildings", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "buildings.json"))
    p.add_argument("--data", default=os.path.join("target", "server-data"), help="where uploaded scans go")
    ARGS = p.parse_args()
    if bool(ARGS.cert) != bool(ARGS.key):
        p.error("--cert and --key go together")
    ARGS.data = os.path.abspath(ARGS.data)
    os.makedirs(ARGS.data, exist_ok=True)
    server = Server(("127.0.0.1", ARGS.port), Handler)
    if ARGS.cert:
        server.ssl_context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        server.ssl_context.load_cert_chain(ARGS.cert, ARGS.key)
        server.ssl_context.set_alpn_protocols(["http/1.1"])
    print(f"READY {server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()

if __name__ == "__main__":
    main()
