'use strict';
/*
 * The templating page: shows the handed-over X-ray (uncompressed 8 or 16-bit grey DICOM), lets the
 * user place a template of library.json on it at true size (Pixel Spacing), and sends the plan back
 * to the server as a DICOM Secondary Capture of the picture with the template drawn in.
 */
(function () {
  const query = new URLSearchParams(location.search);
  const token = query.get('token') || '';
  const $ = (id) => document.getElementById(id);

  const EXPLICIT_LE = '1.2.840.10008.1.2.1';
  const IMPLICIT_LE = '1.2.840.10008.1.2';
  const SECONDARY_CAPTURE = '1.2.840.10008.5.1.4.1.1.7';
  const IMPLEMENTATION_UID = '2.25.167663829634868823341840573711993129114';
  /** VRs written with two reserved bytes and a 4-byte length in explicit VR. */
  const LONG_VRS = new Set(['OB', 'OD', 'OF', 'OL', 'OV', 'OW', 'SQ', 'SV', 'UC', 'UN', 'UR', 'UT',
    'UV']);
  /** Patient and study attributes the plan takes from the X-ray, with their VR for implicit files. */
  const COPIED = new Map([[0x00080005, 'CS'], [0x00080020, 'DA'], [0x00080030, 'TM'],
    [0x00080050, 'SH'], [0x00081030, 'LO'], [0x00100010, 'PN'], [0x00100020, 'LO'],
    [0x00100021, 'LO'], [0x00100030, 'DA'], [0x00100040, 'CS'], [0x0020000D, 'UI'],
    [0x00200010, 'SH'], [0x00280030, 'DS']]);

  const canvas = $('xray');
  const context = canvas.getContext('2d');
  let xray = null;
  let library = null;
  let placed = null;
  /** One series for the plans saved from this page; each plan gets its own instance UID. */
  const seriesUid = newUid();

  function show(message, accepted) {
    const answer = $('answer');
    answer.textContent = message;
    answer.className = accepted === undefined ? '' : accepted ? 'accepted' : 'refused';
  }

  // ---- reading the X-ray ----

  function text(bytes) {
    let s = '';
    for (const b of bytes) {
      s += String.fromCharCode(b);
    }
    return s;
  }

  function str(element) {
    return element ? text(element.bytes).replace(/[\0 ]+$/, '').trim() : undefined;
  }

  function us(data, tag) {
    const e = data.get(tag);
    return e && e.bytes.length >= 2 ? e.bytes[0] | (e.bytes[1] << 8) : undefined;
  }

  function numbers(data, tag) {
    const s = str(data.get(tag));
    return s ? s.split('\\').map(Number) : undefined;
  }

  function tagAt(view, pos) {
    return ((view.getUint16(pos, true) << 16) | view.getUint16(pos + 2, true)) >>> 0;
  }

  /** Reads elements into out until stop(tag), an item delimiter or the end; returns the position. */
  function readElements(view, pos, explicit, out, stop) {
    while (pos + 8 <= view.byteLength) {
      const tag = tagAt(view, pos);
      if (stop && stop(tag)) {
        return pos;
      }
      if (tag === 0xFFFEE00D) {
        return pos + 8;
      }
      let vr;
      let length;
      if (explicit) {
        vr = String.fromCharCode(view.getUint8(pos + 4), view.getUint8(pos + 5));
        if (LONG_VRS.has(vr)) {
          length = view.getUint32(pos + 8, true);
          pos += 12;
        } else {
          length = view.getUint16(pos + 6, true);
          pos += 8;
        }
      } else {
        length = view.getUint32(pos + 4, true);
        pos += 8;
      }
      if (length === 0xFFFFFFFF) {
        if (tag === 0x7FE00010) {
          throw new Error('the X-ray is compressed');
        }
        pos = skipItems(view, pos, explicit);
        continue;
      }
      out.set(tag, {vr, bytes: new Uint8Array(view.buffer, pos, Math.min(length,
          view.byteLength - pos))});
      pos += length;
    }
    return pos;
  }

  /** Skips the items of a sequence of undefined length; returns the position after it. */
  function skipItems(view, pos, explicit) {
    while (pos + 8 <= view.byteLength) {
      const tag = tagAt(view, pos);
      const length = view.getUint32(pos + 4, true);
      pos += 8;
      if (tag === 0xFFFEE0DD) {
        return pos;
      }
      pos = length === 0xFFFFFFFF ? readElements(view, pos, explicit, new Map(), null) : pos + length;
    }
    return pos;
  }

  function parseDicom(buffer) {
    const view = new DataView(buffer);
    let pos = buffer.byteLength >= 132 && text(new Uint8Array(buffer, 128, 4)) === 'DICM' ? 132 : 0;
    // The file meta information is always explicit VR little endian.
    const meta = new Map();
    pos = readElements(view, pos, true, meta, (tag) => tag >>> 16 !== 0x0002);
    const syntax = str(meta.get(0x00020010)) || IMPLICIT_LE;
    if (syntax !== EXPLICIT_LE && syntax !== IMPLICIT_LE) {
      throw new Error('the X-ray is compressed or big endian (' + syntax + ')');
    }
    const data = new Map();
    readElements(view, pos, syntax === EXPLICIT_LE, data, null);
    return data;
  }

  /** The first frame as 8-bit grey, windowed as the header says, else over its whole range. */
  function picture(data) {
    const rows = us(data, 0x00280010);
    const cols = us(data, 0x00280011);
    const allocated = us(data, 0x00280100);
    const stored = us(data, 0x00280101) || allocated;
    const signed = us(data, 0x00280103) === 1;
    const pixels = data.get(0x7FE00010);
    if (!rows || !cols || !pixels || (us(data, 0x00280002) || 1) !== 1
        || (allocated !== 8 && allocated !== 16)
        || pixels.bytes.length < rows * cols * allocated / 8) {
      throw new Error('the X-ray is not an uncompressed 8 or 16-bit grey image');
    }
    const view = new DataView(pixels.bytes.buffer, pixels.bytes.byteOffset, pixels.bytes.length);
    const slope = (numbers(data, 0x00281053) || [1])[0];
    const intercept = (numbers(data, 0x00281052) || [0])[0];
    const values = new Float64Array(rows * cols);
    let min = Infinity;
    let max = -Infinity;
    for (let i = 0; i < values.length; i++) {
      let v = allocated === 8 ? view.getUint8(i) : view.getUint16(2 * i, true);
      v &= (1 << stored) - 1;
      if (signed && v >= 1 << (stored - 1)) {
        v -= 1 << stored;
      }
      v = v * slope + intercept;
      values[i] = v;
      min = Math.min(min, v);
      max = Math.max(max, v);
    }
    let center = (numbers(data, 0x00281050) || [])[0];
    let width = (numbers(data, 0x00281051) || [])[0];
    if (!(width > 0) || !Number.isFinite(center)) {
      center = (min + max) / 2;
      width = Math.max(max - min, 1);
    }
    const inverse = str(data.get(0x00280004)) === 'MONOCHROME1';
    const image = new ImageData(cols, rows);
    for (let i = 0; i < values.length; i++) {
      const g = Math.round(Math.min(Math.max((values[i] - center) / width + 0.5, 0), 1) * 255);
      image.data.fill(inverse ? 255 - g : g, 4 * i, 4 * i + 3);
      image.data[4 * i + 3] = 255;
    }
    return image;
  }

  // ---- placing a template ----

  function template() {
    return library.templates[$('template').selectedIndex];
  }

  function draw() {
    context.putImageData(xray.image, 0, 0);
    if (!placed) {
      return;
    }
    const t = template();
    const [row, col] = xray.spacing;
    context.save();
    // From here on the units are millimetres, turned by the rotation around the placed point.
    context.translate(placed.x, placed.y);
    context.scale(1 / col, 1 / row);
    context.rotate(Number($('rotation').value) * Math.PI / 180);
    context.strokeStyle = '#fff';
    context.lineWidth = Math.max(1, Math.round(canvas.width / 500)) * Math.min(row, col);
    context.beginPath();
    (t.outline || []).forEach(([x, y], i) => (i ? context.lineTo(x, y) : context.moveTo(x, y)));
    context.closePath();
    if (t.circle) {
      context.moveTo(t.circle / 2, 0);
      context.arc(0, 0, t.circle / 2, 0, 2 * Math.PI);
    }
    context.stroke();
    context.restore();
  }

  function place(x, y) {
    placed = {x, y};
    draw();
    $('save').disabled = false;
  }

  // ---- writing the plan ----

  function newUid() {
    let n = 0n;
    for (const b of crypto.getRandomValues(new Uint8Array(16))) {
      n = (n << 8n) | BigInt(b);
    }
    return '2.25.' + n;
  }

  function ascii(value, vr) {
    const bytes = Array.from(value, (c) => c.charCodeAt(0) & 0xFF);
    if (bytes.length % 2) {
      bytes.push(vr === 'UI' ? 0 : 0x20);
    }
    return new Uint8Array(bytes);
  }

  function short(value) {
    return new Uint8Array([value & 0xFF, value >> 8]);
  }

  function element(tag, vr, bytes) {
    const long = LONG_VRS.has(vr);
    const out = new Uint8Array((long ? 12 : 8) + bytes.length);
    const view = new DataView(out.buffer);
    view.setUint16(0, tag >>> 16, true);
    view.setUint16(2, tag & 0xFFFF, true);
    out.set([vr.charCodeAt(0), vr.charCodeAt(1)], 4);
    if (long) {
      view.setUint32(8, bytes.length, true);
    } else {
      view.setUint16(6, bytes.length, true);
    }
    out.set(bytes, long ? 12 : 8);
    return out;
  }

  /** Explicit VR little endian Part 10 bytes of the picture on the canvas as a Secondary Capture. */
  function secondaryCapture() {
    const sop = newUid();
    const rows = canvas.height;
    const cols = canvas.width;
    const rgba = context.getImageData(0, 0, cols, rows).data;
    const grey = new Uint8Array(rows * cols + (rows * cols) % 2);
    for (let i = 0; i < rows * cols; i++) {
      grey[i] = rgba[4 * i];
    }
    const list = [];
    const add = (tag, vr, value) => list.push([tag, vr,
        typeof value === 'string' ? ascii(value, vr) : value]);
    for (const [tag, vr] of COPIED) {
      const e = xray.data.get(tag);
      if (e) {
        add(tag, e.vr || vr, e.bytes.slice());
      }
    }
    add(0x00080008, 'CS', 'DERIVED\\SECONDARY');
    add(0x00080016, 'UI', SECONDARY_CAPTURE);
    add(0x00080018, 'UI', sop);
    add(0x00080060, 'CS', 'OT');
    add(0x00080064, 'CS', 'WSD');
    add(0x0008103E, 'LO', 'Templating plan');
    add(0x0020000E, 'UI', seriesUid);
    add(0x00200011, 'IS', '900');
    add(0x00200013, 'IS', '1');
    add(0x00280002, 'US', short(1));
    add(0x00280004, 'CS', 'MONOCHROME2');
    add(0x00280010, 'US', short(rows));
    add(0x00280011, 'US', short(cols));
    add(0x00280100, 'US', short(8));
    add(0x00280101, 'US', short(8));
    add(0x00280102, 'US', short(7));
    add(0x00280103, 'US', short(0));
    add(0x7FE00010, 'OB', grey);
    list.sort((a, b) => a[0] - b[0]);

    const meta = [element(0x00020001, 'OB', new Uint8Array([0, 1])),
      element(0x00020002, 'UI', ascii(SECONDARY_CAPTURE, 'UI')),
      element(0x00020003, 'UI', ascii(sop, 'UI')),
      element(0x00020010, 'UI', ascii(EXPLICIT_LE, 'UI')),
      element(0x00020012, 'UI', ascii(IMPLEMENTATION_UID, 'UI'))];
    const metaLength = new Uint8Array(4);
    new DataView(metaLength.buffer).setUint32(0, meta.reduce((n, e) => n + e.length, 0), true);
    return new Blob([new Uint8Array(128), 'DICM', element(0x00020000, 'UL', metaLength), ...meta,
      ...list.map(([tag, vr, bytes]) => element(tag, vr, bytes))], {type: 'application/dicom'});
  }

  async function save() {
    $('save').disabled = true;
    show('Saving…');
    try {
      const response = await fetch('plan?token=' + encodeURIComponent(token),
          {method: 'POST', headers: {'Content-Type': 'application/dicom'}, body: secondaryCapture()});
      show(response.status + ' ' + (await response.text()), response.ok);
    } catch (e) {
      show('The plan was not sent: ' + e.message, false);
    } finally {
      $('save').disabled = false;
    }
  }

  // ---- start ----

  async function start() {
    $('release').textContent = document.documentElement.dataset.release;
    if (query.get('footer') === '0') {
      $('footer').hidden = true;
    }
    library = await (await fetch('library.json')).json();
    $('library').textContent = library.libraryId;
    for (const t of library.templates) {
      $('template').add(new Option(t.name + ' (' + t.range + ')', t.id));
    }
    const response = await fetch('xray?token=' + encodeURIComponent(token));
    if (!response.ok) {
      throw new Error(response.status + ' ' + await response.text());
    }
    const data = parseDicom(await response.arrayBuffer());
    const image = picture(data);
    const spacing = numbers(data, 0x00280030) || numbers(data, 0x00181164);
    xray = {data, image, spacing};
    canvas.width = image.width;
    canvas.height = image.height;
    draw();
    if (!spacing || !(spacing[0] > 0 && spacing[1] > 0)) {
      $('info').textContent = 'The X-ray has no Pixel Spacing: templates cannot be placed at true size.';
      return;
    }
    $('info').textContent = (str(data.get(0x00100010)) || '') + '  ' + (str(data.get(0x00080060))
        || '') + '  ' + image.width + ' × ' + image.height + ' pixels of ' + spacing[1] + ' × '
        + spacing[0] + ' mm. Click the X-ray to place the template.';
    canvas.addEventListener('click', (e) => {
      const r = canvas.getBoundingClientRect();
      place((e.clientX - r.left) * canvas.width / r.width,
          (e.clientY - r.top) * canvas.height / r.height);
    });
    $('template').addEventListener('change', draw);
    $('rotation').addEventListener('input', draw);
    $('save').addEventListener('click', save);
    // The quick page starts with the first template already placed in the middle.
    if (query.get('quick') === '1') {
      place(canvas.width / 2, canvas.height / 2);
    }
  }

  start().catch((e) => {
    $('info').textContent = 'The X-ray cannot be shown: ' + e.message;
  });
})();
