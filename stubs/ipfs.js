// Stand-in for an IPFS node's HTTP API, which no served package runs on this machine's Node.
// POST /api/v0/add takes one multipart file and answers {Name, Hash, Size} with the file's real
// CIDv0 (computed by ipfs-only-hash); POST /api/v0/cat?arg=<cid> answers the bytes it holds.
// Files are kept in memory only. Usage: node ipfs.js <port>
const http = require('http');
const Hash = require('ipfs-only-hash');

const files = new Map();

function json(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

// The first part of a multipart/form-data body that carries a file name.
function firstFile(contentType, body) {
  const match = /boundary=(?:"([^"]+)"|([^;]+))/.exec(contentType || '');
  if (!match) return null;
  const boundary = Buffer.from('--' + (match[1] || match[2]));
  let start = body.indexOf(boundary);
  while (start !== -1) {
    const end = body.indexOf(boundary, start + boundary.length);
    if (end === -1) return null;
    const part = body.subarray(start + boundary.length + 2, end - 2);
    const headerEnd = part.indexOf('\r\n\r\n');
    const name = /filename="([^"]*)"/.exec(part.subarray(0, headerEnd).toString());
    if (headerEnd !== -1 && name) return { name: name[1], data: part.subarray(headerEnd + 4) };
    start = end;
  }
  return null;
}

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  const chunks = [];
  req.on('data', (chunk) => chunks.push(chunk));
  req.on('end', async () => {
    if (req.method === 'POST' && url.pathname === '/api/v0/add') {
      const file = firstFile(req.headers['content-type'], Buffer.concat(chunks));
      if (!file) return json(res, 400, { Message: 'file argument is required', Code: 1, Type: 'error' });
      const hash = await Hash.of(file.data);
      files.set(hash, file.data);
      return json(res, 200, { Name: file.name, Hash: hash, Size: String(file.data.length) });
    }
    if (req.method === 'POST' && url.pathname === '/api/v0/cat') {
      const data = files.get(url.searchParams.get('arg'));
      if (!data) return json(res, 500, { Message: 'block was not found: ' + url.searchParams.get('arg'), Code: 0, Type: 'error' });
      res.writeHead(200, { 'Content-Type': 'text/plain' });
      return res.end(data);
    }
    json(res, 404, { Message: 'no such endpoint: ' + req.method + ' ' + url.pathname, Code: 0, Type: 'error' });
  });
}).listen(Number(process.argv[2]), '127.0.0.1');
