// Stand-in for the DB API that SqlService calls. GET /api/testThroughput answers 200 with the
// number of requests served so far and the time; any other path answers 404.
// Usage: node dbapi.js <port>
const http = require('http');

let served = 0;

http.createServer((req, res) => {
  const path = new URL(req.url, 'http://localhost').pathname;
  if (req.method === 'GET' && path === '/api/testThroughput') {
    served += 1;
    res.writeHead(200, { 'Content-Type': 'application/json' });
    return res.end(JSON.stringify({ served, time: Date.now() }));
  }
  res.writeHead(404, { 'Content-Type': 'text/plain' });
  res.end('not found: ' + path);
}).listen(Number(process.argv[2]), '127.0.0.1');
