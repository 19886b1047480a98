// Plain stand-in for the BUIC device (the device itself is not rebuilt): it answers the app's UDP
// hello, its TCP JSON-line API and its MQTT topics, on this machine, from the values in its config.
//   node index.js [config.json] [--buic B1,B2] [--code "learned code"] [--mqtt mqtt://host:port]
// The config file defaults to device.json beside this file (or $BEYOND_DEVICE_CONFIG).
const dgram = require('dgram');
const fs = require('fs');
const net = require('net');
const path = require('path');
const readline = require('readline');
const mqtt = require('mqtt');

const args = process.argv.slice(2);
const flag = (name) => {
  const i = args.indexOf(name);
  return i >= 0 ? args.splice(i, 2)[1] : undefined;
};
const buicArg = flag('--buic');
const codeArg = flag('--code');
const mqttArg = flag('--mqtt');
const configFile = args[0] || process.env.BEYOND_DEVICE_CONFIG || path.join(__dirname, 'device.json');
const config = JSON.parse(fs.readFileSync(configFile, 'utf8'));

const buics = [].concat(buicArg ? buicArg.split(',') : config.buic);
const learnedCode = codeArg || config.learnedCode;
const networks = config.networks || [];
const watts = config.watts || {};
const host = config.host || '127.0.0.1';
const port = config.port || 50141;
const log = (...m) => console.log(new Date().toISOString(), ...m);

// UDP: each BUIC answers "hello coordinator" with a line whose last word is its first five characters.
const udp = dgram.createSocket('udp4');
udp.on('message', (msg, rinfo) => {
  if (msg.toString().trim() !== 'hello coordinator') return;
  for (const buic of buics) {
    udp.send('coordinator here ' + buic.substring(0, 5), rinfo.port, rinfo.address);
  }
});

// TCP: one JSON request per line, one JSON answer line each.
const tcp = net.createServer((socket) => {
  readline.createInterface({ input: socket }).on('line', (line) => {
    let request;
    try {
      request = JSON.parse(line);
    } catch (e) {
      request = {};
    }
    let answer;
    if (request.request === 'scan') {
      answer = { version: 0, response: 'scan', result: networks };
    } else if (request.request === 'addNetwork') {
      log('addNetwork', JSON.stringify(request.data));
      answer = { version: '0', response: 'addNetwork' };
    } else {
      answer = { version: '0', response: 'error', error: 'unknown request' };
    }
    socket.write(JSON.stringify(answer) + '\n');
  });
  socket.on('error', () => {});
});

// MQTT: <place>/d/<buic-1>/<io>/<idx>/(set|get) and the AP-mode c/q/... questions.
const client = mqtt.connect(mqttArg || config.mqtt || 'mqtt://127.0.0.1:1883', { clientId: 'device-' + buics[0] });
const publish = (topic, payload) => {
  log('pub', topic, payload);
  client.publish(topic, payload, { qos: 1 });
};
client.on('message', (topic, payload) => {
  const value = payload.toString();
  log('got', topic, value);
  if (topic === 'c/q/place_init/set') return publish('c/a/place_init/set', 'success');
  if (topic === 'c/q/wifi/scan') return publish('c/a/wifi/scan', JSON.stringify(networks));
  if (topic.startsWith('c/')) return;

  const [place, , device, io, idx, verb] = topic.split('/');
  const base = [place, 'd', device, io].join('/');
  if (verb === 'set') {
    publish(base + '/' + idx + '/nfy', value);
    // Power in W on the consumption topics: a lamp (io 2) on <idx+32>, scaled by its dimmer
    // 0..100; an outlet (io 3) on <idx+20>, its full wattage when on.
    const n = Number(idx);
    if (io === '2' && n < 32 && watts.lamp !== undefined) {
      publish(base + '/' + (n + 32) + '/nfy', String(Math.round((watts.lamp * Number(value)) / 100)));
    } else if (io === '3' && n < 20 && watts.outlet !== undefined) {
      publish(base + '/' + (n + 20) + '/nfy', String(Number(value) > 0 ? watts.outlet : 0));
    }
    if ((io === '5' || io === '7') && idx === '6' && value === '1') publish(base + '/3/nfy', learnedCode);
  } else if (verb === 'get' && io === '1' && idx === '2') {
    publish(base + '/2/nfy', config.oneLinked === false ? '0' : '1');
  }
});

let pending = 3;
const ready = () => --pending === 0 && log('device ready: BUIC', buics.join(','), 'on', host + ':' + port);
client.on('connect', () => {
  const topics = ['c/q/#'].concat(buics.map((b) => '+/d/' + b.substring(0, b.length - 1) + '/#'));
  client.subscribe(topics, { qos: 1 }, () => pending > 0 && ready());
});
udp.bind(port, host, ready);
tcp.listen(port, host, ready);
