// Stand-in for the translation endpoint that TransService calls. POST /v2transapi with a form body
// answers 200 with JSON built from the form (the languages and the query it was given, and how
// many fields came); any other request answers 404. Usage: node trans.js <port>
const http = require('http');

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  let body = '';
  req.setEncoding('utf8');
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    if (req.method !== 'POST' || url.pathname !== '/v2transapi') {
      res.writeHead(404, { 'Content-Type': 'text/plain' });
      return res.end('not found: ' + url.pathname);
    }
    const form = new URLSearchParams(body);
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify({
      from: form.get('from') || url.searchParams.get('from'),
      to: form.get('to') || url.searchParams.get('to'),
      query: form.get('query'),
      fields: [...form.keys()].length,
    }));
  });
}).listen(Number(process.argv[2]), '127.0.0.1');
