"""Shared by the stand-ins in stubs/: the words of a text, and a small server that answers JSON to POST requests.
Python 3's standard library only."""
import json
import re
import unicodedata
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def palabras(texto):
    """The words of three letters or more, lower case and without accents."""
    sin_tildes = ''.join(c for c in unicodedata.normalize('NFD', texto) if not unicodedata.combining(c))
    return [p for p in re.findall(r'[^\W_]+', sin_tildes.lower()) if len(p) >= 3]


def servir(puerto, rutas):
    """Serves on localhost: rutas maps a path to a function of the request's body (bytes) that returns the JSON answer."""
    class Manejador(BaseHTTPRequestHandler):
        def cuerpo(self):
            if self.headers.get('Transfer-Encoding', '').lower() != 'chunked':
                return self.rfile.read(int(self.headers.get('Content-Length', 0)))
            partes = []
            while True:  # chunked, as RestTemplate sends a JSON body
                tamano = int(self.rfile.readline().split(b';')[0], 16)
                partes.append(self.rfile.read(tamano))
                self.rfile.readline()
                if not tamano:
                    return b''.join(partes)

        def do_POST(self):
            ruta = rutas.get(self.path.split('?')[0])
            if ruta is None:
                self.send_error(404)
                return
            respuesta = json.dumps(ruta(self.cuerpo())).encode()
            self.send_response(200)
            self.send_header('Content-Type', 'application/json')
            self.send_header('Content-Length', str(len(respuesta)))
            self.end_headers()
            self.wfile.write(respuesta)

    ThreadingHTTPServer(('127.0.0.1', puerto), Manejador).serve_forever()
