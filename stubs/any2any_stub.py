# Stand-in for the Any2Any REST API (the real service can't be had here): in-memory state,
# serves exactly what z9.drivers.any2any.api.Any2AnyApi calls. Python 3 standard library only.
# Usage: any2any_stub.py --port 0 --api-key KEY --customer ID=NAME [...] [--cert C.pem --key K.pem]
# Stand-in-only (a phone claiming/suspending): POST /stub/{credentials|admin-credentials}/{id}/status
# {"status": "DEPLOYED"}. Responses hold only DTO fields: the client's ObjectMapper rejects unknown ones.
import argparse, datetime, hashlib, json, ssl, threading, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

STATUSES = set("NOT_ISSUED UNKNOWN AVAILABLE ADDING DEPLOYED REMOVED UPDATING UPDATE_FAILED REMOVING REMOVE_FAILED "
               "ADD_FAILED REDEPLOYING SUSPENDING SUSPENDED RESUMING RESUME_FAILED SUSPEND_FAILED "
               "UNAVAILABLE_SUSPENDED".split())  # CredentialStatus.kt
# store -> (credentialType, payload fields the DTO copies as they are)
KINDS = {"credentials": ("USER", "refId rawData dataParams cardProfile pdfDesign dataFormat metadata".split()),
         "admin-credentials": ("ADMIN", ["refId", "pdfDesign"])}
META_KEYS = "photo identifier classification organisation startDate firstName lastName".split()
LOCK = threading.Lock()
CUSTOMERS, STORES, EVENTS = {}, {k: {} for k in KINDS}, []
BASE = ""


class ApiError(Exception):
    def __init__(self, code, msg):
        super().__init__(msg)
        self.code = code  # HTTP status


def now():
    return datetime.datetime.now(datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3] + "Z"


T0 = now()


def fmt(name, length, params):  # offsets 1-based bytes, lengths bytes, as Domain2Any2AnyApiDataModel builds them
    return {"id": "df-" + name.lower(), "shortName": name, "displayName": name, "fixedData": None, "length": length,
            "reserved": False, "mainDataParam": "cardNumber" if params else None, "createdAt": T0, "updatedAt": T0,
            "dataParams": [{"name": n, "offset": o, "length": ln, "representation": "NUMERIC", "defaultValue": None}
                           for n, o, ln in params]}


DATA_FORMATS = [fmt("RAW", None, []), fmt("32BIT_UID", 4, [("cardNumber", 1, 4)]),
                fmt("WIEGAND_SENSOR", 3, [("siteCode", 1, 1), ("cardNumber", 2, 2)])]


def obj(x, what):
    if not isinstance(x, dict):
        raise ApiError(400, what + " must be a JSON object")
    return x


def blank(s):
    return not (isinstance(s, str) and s.strip())


def extension(kind, e, status):
    out = {"credentialProvider": obj(e, "providerExtensions entry").get("credentialProvider")}
    if out["credentialProvider"] == "LEGIC_CONNECT":
        def files(key, keys):
            return [{**{k: f.get(k) for k in keys}, "status": status,
                     "rawDataHash": hashlib.sha256(str(f.get("rawData") or "").encode()).hexdigest()}
                    for f in (obj(f, key + " entry") for f in e.get(key) or [])]
        if kind == "credentials":
            out["subFiles"] = files("subFiles", ["fileIdHex"])
        else:
            out.update(configurations=files("configurations", ["displayName", "fileIdHex"]),
                       firmwares=files("firmwares", ["version", "fileIdHex"]))
    return out


def apply_payload(kind, p, c):  # validates payload p, copies it into credential c
    p = obj(p, "body")
    if not isinstance(p.get("customerId"), str) or p["customerId"] not in CUSTOMERS:
        raise ApiError(400, "unknown customerId")
    r = obj(p.get("recipient") or {}, "recipient")
    if blank(r.get("email")) and blank(r.get("phoneNumber")):
        raise ApiError(400, "recipient needs an email or a phoneNumber")
    exts = [extension(kind, e, c["status"]) for e in p.get("providerExtensions") or []]
    c.update({f: p.get(f) for f in KINDS[kind][1]})
    if isinstance(c.get("metadata"), dict):
        c["metadata"] = {k: v for k, v in c["metadata"].items() if k in META_KEYS}
    c.update(customerId=p["customerId"], nameOnCard=p.get("nameOnCard") or "", providerExtensions=exts,
             recipient={"email": r.get("email"), "phoneNumber": r.get("phoneNumber")}, updatedAt=now())


def set_status(kind, c, status):  # adds an event when the status changes
    if c["status"] == status:
        return
    t = now()
    c.update(status=status, lastStatusChangeAt=t, updatedAt=t)
    for e in c["providerExtensions"]:
        for f in e.get("subFiles", []) + e.get("configurations", []) + e.get("firmwares", []):
            f["status"] = status
    data = {"refId": c.get("refId"), "credentialType": KINDS[kind][0], "status": status}
    EVENTS.append({"id": str(uuid.uuid4()), "customerId": c["customerId"], "credentialProvider": "LEGIC_CONNECT",
                   "type": "CREDENTIAL_STATUS_CHANGED", "objectId": c["id"], "version": 1, "timestamp": t,
                   "data": {k: v for k, v in data.items() if v is not None}})  # a JSON null refId reads as "null"


def find(kind, cid):
    if cid not in STORES[kind]:
        raise ApiError(404, "no such credential")
    return STORES[kind][cid]


def handle(method, parts, query, body):  # -> (HTTP status, JSON-able or None); called with LOCK held
    def payload():
        try:
            return json.loads(body or b"")
        except ValueError:
            raise ApiError(400, "bad JSON body")

    api, rest = parts[:2] == ["api", "v1"], parts[2:]
    if api and method == "GET":
        if rest == ["customers"]:
            return 200, list(CUSTOMERS.values())
        if len(rest) == 2 and rest[0] == "customers":
            if rest[1] not in CUSTOMERS:
                raise ApiError(404, "no such customer")
            return 200, CUSTOMERS[rest[1]]
        if rest == ["data-formats"]:
            return 200, DATA_FORMATS
        if rest == ["events"]:
            try:
                off, lim = (max(0, int(query.get(k, [d])[0])) for k, d in (("offset", 0), ("limit", 20)))
            except ValueError:
                raise ApiError(400, "offset and limit must be integers")
            return 200, EVENTS[off:off + lim]
    if api and len(rest) in (1, 2) and rest[0] in KINDS:
        kind, store = rest[0], STORES[rest[0]]
        if rest == [kind] and method == "GET":
            return 200, [c for c in store.values() if c["status"] != "REMOVED"]
        if rest == [kind] and method == "POST":
            cid = str(uuid.uuid4())
            c = {"credentialType": KINDS[kind][0], "id": cid, "deepLinkUrl": BASE + "/claim/" + cid,
                 "status": None, "createdAt": now()}
            apply_payload(kind, payload(), c)
            store[cid] = c
            set_status(kind, c, "AVAILABLE")
            return 201, c
        if len(rest) == 2:
            c = find(kind, rest[1])
            if method == "GET":
                return 200, c
            if method == "PUT":
                c = dict(c)  # replaced only once the payload passed
                apply_payload(kind, payload(), c)
                store[c["id"]] = c
                return 200, c
            if method == "DELETE":
                set_status(kind, c, "REMOVED")
                return 204, None
    if method == "POST" and len(parts) == 4 and parts[0] == "stub" and parts[1] in KINDS and parts[3] == "status":
        c = find(parts[1], parts[2])
        status = obj(payload(), "body").get("status")
        if status not in STATUSES:
            raise ApiError(400, "unknown status")
        set_status(parts[1], c, status)
        return 200, c
    raise ApiError(404, "not found")


class Handler(BaseHTTPRequestHandler):
    protocol_version, timeout, API_KEY = "HTTP/1.1", 60, None

    def setup(self):  # TLS handshake here, in the request thread, not in accept()
        super().setup()
        if isinstance(self.request, ssl.SSLSocket):
            self.request.do_handshake()

    def log_message(self, *args):  # quiet: a test may never read our stderr
        pass

    def route(self):
        try:
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            u = urlsplit(self.path)
            parts = [p for p in u.path.split("/") if p]
            if not parts or parts[0] not in ("api", "stub"):
                raise ApiError(404, "not found")
            if self.headers.get("X-Api-Key") != self.API_KEY:
                raise ApiError(401, "missing or wrong X-Api-Key")
            with LOCK:
                code, out = handle(self.command, parts, parse_qs(u.query), body)
                data = b"" if code == 204 else json.dumps(out).encode()
        except ApiError as e:
            code, data = e.code, json.dumps({"status": e.code, "error": str(e)}).encode()
        except Exception as e:  # a bug, or a bad Content-Length
            code, data = 500, json.dumps({"status": 500, "error": repr(e)}).encode()
        self.send_response(code)
        if code != 204:
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_DELETE = route


def main():
    global BASE
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8088)
    ap.add_argument("--api-key", required=True)
    ap.add_argument("--customer", action="append", default=[], metavar="ID=NAME")
    ap.add_argument("--cert")
    ap.add_argument("--key")
    a = ap.parse_args()
    if bool(a.cert) != bool(a.key):
        ap.error("--cert and --key go together")
    for spec in a.customer:
        cid, sep, name = spec.partition("=")
        if not sep or not cid:
            ap.error("--customer must be ID=NAME")
        CUSTOMERS[cid] = {"id": cid, "name": name, "partner": {"id": "stub-partner", "name": "Stub Partner"},
                          "enforceSecuredDataUniqueness": False, "createdAt": T0, "updatedAt": T0}
    Handler.API_KEY = a.api_key
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    srv.handle_error = lambda *args: None  # e.g. a failed TLS handshake; route() turns its own errors into 500
    if a.cert:
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(a.cert, a.key)
        srv.socket = ctx.wrap_socket(srv.socket, server_side=True, do_handshake_on_connect=False)
    BASE = "%s://127.0.0.1:%d" % ("https" if a.cert else "http", srv.server_address[1])
    print("listening on " + BASE, flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        srv.server_close()


if __name__ == "__main__":
    main()
