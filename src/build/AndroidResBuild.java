import java.io.*;
import java.nio.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build helper run by the pom (java AndroidResBuild.java ...), Java 11+ single-file launch.
 *
 * 1. copies src/main/res to work/res-app and writes there values/public.xml and values/ids.xml from the
 *    committed R.java (--r-java), so that aapt gives every resource the id R.java holds;
 *    if public.xml pins the attr type to an id other than 0x01
 *    (AAPT2-era R classes: anim=0x01, attr=0x02), the two type ids are swapped in that copy, because
 *    Debian's aapt v1 aborts with "First type is not attr!" unless attr is type 0x01;
 * 2. every unpacked aar (target/aars/NAME) with a res/ dir becomes an extra -S dir; every aar's manifest
 *    package goes to --extra-packages (so aapt writes that library's R class);
 *    androidx.core's <attr name="android:lStar"/> (API 31, unknown to the API 29 framework-res.apk)
 *    is turned into a local attr "android_lStar" so R.styleable.ColorStateListItem_android_lStar exists,
 *    and the AAPT2-only <id name="x"/> (androidx.lifecycle, savedstate) becomes <item type="id" name="x"/>;
 * 3. runs aapt package, deletes the R.java aapt writes for the manifest package and for the
 *    package of the committed R.java;
 * 4. swaps the type ids back in resources.arsc, in every compiled XML of the APK and in the
 *    generated R.java files.
 */
public class AndroidResBuild {
  static int A, B;

  static int mapId(int id) {
    if ((id >>> 24) != 0x7f) return id;
    int t = (id >>> 16) & 0xff;
    if (t == A) t = B; else if (t == B) t = A; else return id;
    return (id & 0xff00ffff) | (t << 16);
  }

  static void value(ByteBuffer b, int off) { // Res_value: size u16, res0 u8, dataType u8, data u32
    int type = b.get(off + 3) & 0xff;
    if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) b.putInt(off + 4, mapId(b.getInt(off + 4)));
  }

  static void arsc(ByteBuffer b) {
    int tableHeader = b.getShort(2) & 0xffff, tableSize = b.getInt(4);
    for (int p = tableHeader; p < tableSize; p += b.getInt(p + 4)) {
      if ((b.getShort(p) & 0xffff) != 0x0200) continue; // package
      int pkgHeader = b.getShort(p + 2) & 0xffff, pkgEnd = p + b.getInt(p + 4);
      int typeStrings = p + b.getInt(p + 8 + 4 + 256);
      int offs = typeStrings + (b.getShort(typeStrings + 2) & 0xffff);
      int oa = b.getInt(offs + 4 * (A - 1)), ob = b.getInt(offs + 4 * (B - 1));
      b.putInt(offs + 4 * (A - 1), ob); b.putInt(offs + 4 * (B - 1), oa);
      for (int c = p + pkgHeader; c < pkgEnd; c += b.getInt(c + 4)) {
        int ct = b.getShort(c) & 0xffff;
        if (ct == 0x0202 || ct == 0x0201) {
          int id = b.get(c + 8) & 0xff;
          b.put(c + 8, (byte) (id == A ? B : id == B ? A : id));
        }
        if (ct != 0x0201) continue;
        int hdr = b.getShort(c + 2) & 0xffff, flags = b.get(c + 9) & 0xff;
        if (flags != 0) throw new IllegalStateException("sparse/offset16 type chunks not supported");
        int count = b.getInt(c + 12), entriesStart = b.getInt(c + 16);
        for (int i = 0; i < count; i++) {
          int eo = b.getInt(c + hdr + 4 * i);
          if (eo == -1) continue;
          int e = c + entriesStart + eo, esize = b.getShort(e) & 0xffff, eflags = b.getShort(e + 2) & 0xffff;
          if ((eflags & 1) == 0) { value(b, e + esize); continue; }
          b.putInt(e + 8, mapId(b.getInt(e + 8))); // parent
          int n = b.getInt(e + 12), m = e + esize;
          int[][] maps = new int[n][3];
          for (int k = 0; k < n; k++) {
            int mo = m + 12 * k;
            b.putInt(mo, mapId(b.getInt(mo)));
            value(b, mo + 4);
            maps[k] = new int[] {b.getInt(mo), b.getInt(mo + 4), b.getInt(mo + 8)};
          }
          // keep bag keys sorted (style/attr lookups rely on it)
          Arrays.sort(maps, (x, y) -> Integer.compareUnsigned(x[0], y[0]));
          for (int k = 0; k < n; k++) { int mo = m + 12 * k; b.putInt(mo, maps[k][0]); b.putInt(mo + 4, maps[k][1]); b.putInt(mo + 8, maps[k][2]); }
        }
      }
    }
  }

  static boolean xml(ByteBuffer b) {
    if (b.limit() < 8 || (b.getShort(0) & 0xffff) != 0x0003 || (b.getShort(2) & 0xffff) != 8) return false;
    int end = b.getInt(4);
    for (int c = 8; c < end; c += b.getInt(c + 4)) {
      int ct = b.getShort(c) & 0xffff, hdr = b.getShort(c + 2) & 0xffff, size = b.getInt(c + 4);
      if (ct == 0x0180) {
        for (int q = c + hdr; q < c + size; q += 4) b.putInt(q, mapId(b.getInt(q)));
      } else if (ct == 0x0102) {
        int ext = c + hdr;
        int aStart = b.getShort(ext + 8) & 0xffff, aSize = b.getShort(ext + 10) & 0xffff, aCount = b.getShort(ext + 12) & 0xffff;
        for (int k = 0; k < aCount; k++) value(b, ext + aStart + k * aSize + 12);
      } else if (ct == 0x0104) {
        value(b, c + hdr + 4);
      }
    }
    return true;
  }


  static void swapApk(Path inApk, Path outApk) throws IOException {
    try (ZipFile in = new ZipFile(inApk.toFile()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(outApk))) {
      for (ZipEntry e : Collections.list(in.entries())) {
        byte[] data = in.getInputStream(e).readAllBytes();
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (e.getName().equals("resources.arsc")) arsc(b);
        else if (e.getName().endsWith(".xml")) xml(b);
        ZipEntry o = new ZipEntry(e.getName());
        o.setMethod(e.getMethod());
        if (e.getMethod() == ZipEntry.STORED) {
          CRC32 crc = new CRC32(); crc.update(data);
          o.setSize(data.length); o.setCompressedSize(data.length); o.setCrc(crc.getValue());
        }
        out.putNextEntry(o); out.write(data); out.closeEntry();
      }
    }
  }

  static String swapText(String s) { // 0x7fAAxxxx <-> 0x7fBBxxxx in text (public.xml, R.java, R.txt)
    Matcher m = Pattern.compile("(?i)\\b0x7f([0-9a-f]{2})([0-9a-f]{4})\\b").matcher(s);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      int t = Integer.parseInt(m.group(1), 16);
      int u = t == A ? B : t == B ? A : t;
      m.appendReplacement(sb, String.format("0x7f%02x%s", u, m.group(2)));
    }
    return m.appendTail(sb).toString();
  }

  static void copyTree(Path from, Path to) throws IOException {
    try (Stream<Path> s = Files.walk(from)) {
      for (Path p : (Iterable<Path>) s::iterator) {
        Path t = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(t); else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) { s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete()); }
  }

  static String manifestPackage(Path manifest) throws IOException {
    Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(manifest));
    return m.find() ? m.group(1) : null;
  }

  /** unpack DIR...: every DIR/NAME.aar is extracted to DIR/NAME/ (fresh). */
  static void unpack(String[] dirs) throws IOException {
    for (String d : dirs) {
      File[] aars = new File(d).listFiles((f, n) -> n.endsWith(".aar"));
      if (aars == null) continue;
      for (File aar : aars) {
        Path to = Paths.get(d, aar.getName().substring(0, aar.getName().length() - 4));
        deleteTree(to);
        try (ZipFile z = new ZipFile(aar)) {
          for (ZipEntry e : Collections.list(z.entries())) {
            Path t = to.resolve(e.getName()).normalize();
            if (!t.startsWith(to)) throw new IOException("bad entry " + e.getName());
            if (e.isDirectory()) { Files.createDirectories(t); continue; }
            Files.createDirectories(t.getParent());
            try (InputStream in = z.getInputStream(e)) { Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING); }
          }
        }
      }
    }
  }

  /** The resources a res dir defines, as "type/name" with the R field's name (dots as underscores). */
  static Map<String, String> defined(Path res) throws IOException {
    Map<String, String> out = new HashMap<>();
    if (!Files.isDirectory(res)) return out;
    Pattern tag = Pattern.compile("<(string|color|dimen|style|attr|bool|integer|plurals|string-array|integer-array|array|fraction|drawable|item|id)\\b([^>]*)>");
    Pattern name = Pattern.compile("\\bname\\s*=\\s*\"([^\"]+)\""), type = Pattern.compile("\\btype\\s*=\\s*\"([^\"]+)\"");
    try (Stream<Path> s = Files.walk(res)) {
      for (Path p : (Iterable<Path>) s::iterator) {
        if (Files.isDirectory(p) || p.getParent().equals(res)) continue;
        String dir = p.getParent().getFileName().toString(), t = dir.split("-")[0], file = p.getFileName().toString();
        if (!t.equals("values")) {
          String n = file.endsWith(".9.png") ? file.substring(0, file.length() - 6) : file.replaceFirst("\\.[^.]*$", "");
          out.put(t + "/" + n, n);
          continue;
        }
        Matcher m = Pattern.compile("<(/?)(style|declare-styleable|resources|[a-z-]+)\\b([^>]*)>").matcher(Files.readString(p));
        while (m.find()) {
          Matcher tm = tag.matcher(m.group());
          if (!tm.lookingAt()) continue;
          String k = tm.group(1), attrs = tm.group(2);
          if (k.equals("item")) { Matcher ty = type.matcher(attrs); if (!ty.find()) continue; k = ty.group(1); }
          if (k.endsWith("array")) k = "array";
          Matcher nm = name.matcher(attrs);
          if (!nm.find() || nm.group(1).startsWith("android:")) continue;
          out.put(k + "/" + nm.group(1).replace('.', '_'), nm.group(1));
        }
      }
    }
    return out;
  }

  /** Writes values/public.xml (every R.java entry that res or an aar defines) and values/ids.xml (every R.java id). */
  static void pin(Path rJava, Path appRes, File[] aars) throws IOException {
    Map<String, String> own = defined(appRes), defs = new HashMap<>(own);
    if (aars != null) for (File aar : aars) defined(aar.toPath().resolve("res")).forEach(defs::putIfAbsent);
    StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    String type = null;
    for (String line : Files.readAllLines(rJava)) {
      Matcher c = Pattern.compile("static final class (\\w+)").matcher(line);
      if (c.find()) { type = c.group(1); continue; }
      Matcher f = Pattern.compile("static final int (\\w+) = (-?\\d+);").matcher(line);
      if (type == null || type.equals("styleable") || !f.find()) continue;
      String key = type + "/" + f.group(1), id = String.format("0x%08x", Integer.parseInt(f.group(2)));
      if (type.equals("id") && !own.containsKey(key)) { ids.append("  <item type=\"id\" name=\"").append(f.group(1)).append("\"/>\n"); defs.put(key, f.group(1)); }
      if (defs.containsKey(key)) pub.append("  <public type=\"").append(type).append("\" name=\"").append(defs.get(key)).append("\" id=\"").append(id).append("\"/>\n");
    }
    Files.createDirectories(appRes.resolve("values"));
    Files.writeString(appRes.resolve("values/public.xml"), pub.append("</resources>\n").toString());
    Files.writeString(appRes.resolve("values/ids.xml"), ids.append("</resources>\n").toString());
  }

  public static void main(String[] args) throws Exception {
    if (args[0].equals("unpack")) { unpack(Arrays.copyOfRange(args, 1, args.length)); return; }
    String[] argv = Arrays.copyOfRange(args, 1, args.length);
    Map<String, String> o = new HashMap<>();
    for (String a : argv) { int i = a.indexOf('='); o.put(a.substring(2, i), a.substring(i + 1)); }
    Path work = Paths.get(o.get("work")), gen = Paths.get(o.get("gen")), manifest = Paths.get(o.get("manifest"));
    deleteTree(work); deleteTree(gen);
    Files.createDirectories(work); Files.createDirectories(gen);

    // 1. app res copy (+ public.xml/ids.xml pins from the committed R.java, + type id swap in public.xml)
    Path appRes = work.resolve("res-app");
    copyTree(Paths.get(o.get("res")), appRes);
    if (o.containsKey("r-java")) pin(Paths.get(o.get("r-java")), appRes, new File(o.get("aars")).listFiles(File::isDirectory));
    Path pub = appRes.resolve("values/public.xml");
    A = 1; B = 1;
    if (Files.exists(pub)) {
      String s = Files.readString(pub);
      Matcher m = Pattern.compile("<public\\b[^>]*>").matcher(s);
      while (m.find()) {
        Matcher t = Pattern.compile("type\\s*=\\s*\"attr\"").matcher(m.group());
        Matcher i = Pattern.compile("(?i)id\\s*=\\s*\"0x7f([0-9a-f]{2})").matcher(m.group());
        if (t.find() && i.find()) { B = Integer.parseInt(i.group(1), 16); break; }
      }
      if (B != A) Files.writeString(pub, swapText(s));
    }

    // 2. library res dirs + packages
    String appPackage = manifestPackage(manifest), skip = o.get("skip-r-package");
    List<String> cmd = new ArrayList<>(List.of(o.getOrDefault("aapt", "aapt"), "package", "-f", "-m", "--auto-add-overlay",
        "--no-version-vectors", "-M", manifest.toString(), "-I", o.get("framework"), "-S", appRes.toString()));
    Set<String> extra = new TreeSet<>();
    File[] aars = new File(o.get("aars")).listFiles(File::isDirectory);
    if (aars != null) {
      Arrays.sort(aars);
      for (File aar : aars) {
        // every aar gets its R class (AGP does the same; a library may use dependency resources via its own R)
        String pkg = manifestPackage(aar.toPath().resolve("AndroidManifest.xml"));
        if (pkg != null && !pkg.equals(appPackage) && !pkg.equals(skip)) extra.add(pkg);
        Path res = aar.toPath().resolve("res");
        if (!Files.isDirectory(res)) continue;
        try (Stream<Path> l = Files.list(res)) { if (l.findAny().isEmpty()) continue; }
        List<Path> values;
        try (Stream<Path> w = Files.walk(res)) {
          values = w.filter(p -> p.getFileName().toString().endsWith(".xml") && p.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList());
        }
        for (Path v : values) {
          String s = Files.readString(v);
          String t = s.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>")
              .replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>"); // AAPT2-only <id> tag
          if (!t.equals(s)) Files.writeString(v, t);
        }
        cmd.add("-S"); cmd.add(res.toString());
      }
    }
    if (o.containsKey("assets") && Files.isDirectory(Paths.get(o.get("assets")))) { cmd.add("-A"); cmd.add(o.get("assets")); }
    Path raw = work.resolve("resources-raw.ap_");
    cmd.addAll(List.of("-F", raw.toString(), "-J", gen.toString(), "--output-text-symbols", work.toString()));
    if (!extra.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extra)); }
    Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

    // 3. no R for the manifest package nor for the committed R's package
    for (String pkg : new String[] {appPackage, skip})
      if (pkg != null) Files.deleteIfExists(gen.resolve(pkg.replace('.', '/')).resolve("R.java"));

    // 4. swap type ids back
    Path apk = work.resolve("resources.ap_");
    if (A != B) {
      swapApk(raw, apk);
      try (Stream<Path> s = Files.walk(gen)) {
        for (Path r : s.filter(x -> x.toString().endsWith(".java")).collect(Collectors.toList())) Files.writeString(r, swapText(Files.readString(r)));
      }
      Path txt = work.resolve("R.txt");
      if (Files.exists(txt)) Files.writeString(txt, swapText(Files.readString(txt)));
    } else {
      Files.copy(raw, apk, StandardCopyOption.REPLACE_EXISTING);
    }
    System.out.println("[aapt] " + apk + " (type ids 0x" + Integer.toHexString(A) + "<->0x" + Integer.toHexString(B)
        + (A != B ? " swapped back" : " unchanged") + "), R classes for " + extra);
  }
}
