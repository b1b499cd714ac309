"""Stand-in for the language-model API (embeddings and chat completions) on localhost:8001, the addresses of openai.url
and openai.urlAnswer2. It is not a language model: it answers from the words of the request so that lhia's code can run.
Python 3's standard library only."""
import hashlib
import json
import math
import re

from comun import palabras, servir

SIN_INFORMACION = 'No se encontró información sobre su pregunta en el contexto entregado.'
# Words in an image's address that mark it as a receipt: the stand-in cannot see the picture
COMPROBANTE = {'comprobante', 'pago', 'recibo', 'factura', 'transferencia', 'deposito', 'voucher', 'receipt'}


def embeddings(cuerpo):
    """Each word hashed to a position of a vector of `dimensions` numbers, then the vector normalised."""
    pedido = json.loads(cuerpo)
    vector = [0.0] * pedido.get('dimensions', 1536)
    for palabra in palabras(pedido['input']):
        vector[int(hashlib.md5(palabra.encode()).hexdigest(), 16) % len(vector)] += 1
    norma = math.sqrt(sum(v * v for v in vector)) or 1
    return {'object': 'list', 'model': pedido.get('model'),
            'data': [{'object': 'embedding', 'index': 0, 'embedding': [v / norma for v in vector]}]}


def textos(contenido):
    """The texts of a message's content: a string, or a list of text and image_url parts."""
    if isinstance(contenido, str):
        return [contenido]
    return [parte.get('text') or parte.get('image_url', {}).get('url', '') for parte in contenido]


def responder(contenido):
    if isinstance(contenido, list):
        direccion = ' '.join(parte['image_url']['url'] for parte in contenido if parte.get('type') == 'image_url')
        return json.dumps({'respuesta': bool(COMPROBANTE & set(palabras(direccion)))})
    # The context first, behind its label ("contexto entregado: ..."), and the question on the last line
    contexto, _, pregunta = contenido.rpartition('\n')
    pregunta = set(palabras(pregunta.split(':', 1)[-1]))
    frases = [frase.strip() for linea in contexto.split(':', 1)[-1].split('\n') if not linea.strip().endswith(':')
              for frase in re.split(r'(?<=[.!?])\s+', linea) if frase.strip()]
    mejor = max(frases, key=lambda frase: len(pregunta & set(palabras(frase))), default='')
    return mejor if pregunta & set(palabras(mejor)) else SIN_INFORMACION


def chat(cuerpo):
    pedido = json.loads(cuerpo)
    ultimo = [mensaje for mensaje in pedido['messages'] if mensaje['role'] == 'user'][-1]
    palabras_pedido = sum(len(re.findall(r'\w+', texto)) for mensaje in pedido['messages'] for texto in textos(mensaje['content']))
    return {'object': 'chat.completion', 'model': pedido.get('model'),
            'choices': [{'index': 0, 'message': {'role': 'assistant', 'content': responder(ultimo['content'])},
                         'finish_reason': 'stop'}],
            'usage': {'prompt_tokens': palabras_pedido}}


servir(8001, {'/v1/embeddings': embeddings, '/v1/chat/completions': chat})
