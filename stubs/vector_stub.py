"""Stand-in for the vector question service on localhost:8000. Each route searches its own small collection of passages
in colecciones.json and answers the passage that shares most words with the form field pregunta, case and accents aside.
Python 3's standard library only."""
import json
import os
from urllib.parse import parse_qs

from comun import palabras, servir

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'colecciones.json'), encoding='utf-8') as archivo:
    COLECCIONES = json.load(archivo)


def buscar(pasajes):
    def ruta(cuerpo):
        pregunta = set(palabras(parse_qs(cuerpo.decode()).get('pregunta', [''])[0]))
        compartidas, mejor = max(((len(pregunta & set(palabras(p['contenido']))), p) for p in pasajes), key=lambda t: t[0])
        return mejor if compartidas else {'contenido': '', 'documento': ''}
    return ruta


servir(8000, {'/' + nombre: buscar(pasajes) for nombre, pasajes in COLECCIONES.items()})
