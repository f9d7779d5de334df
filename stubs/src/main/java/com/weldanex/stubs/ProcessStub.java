// 代替文档处理服务 med-process（ProcessFeignClient，前缀 /process）。
// 源文件读自共享存储目录（STORAGE_DIR，对象在 <dir>/<storeKey>；给了 SM4 密钥时用 hutool SM4 解密；
// 只给 fileId 时经索引服务 GET /internal/file/{fileId}/storage-meta 取 storeKey 与密钥），产物不加密写回
// <dir>/process/output/<taskId>/<文件名>。
// POST /process/convert-ofd {taskId,storeKey,sm4KeyHex,targetFormat,includeAnnotations}
//   → {fileUrl,fileName,outputFileName,fileSize}。交给 ofdrw 转换：
//   OFD→PDF（ConvertHelper）、OFD→PNG/JPG（ImageMaker 逐页渲染后竖向拼成一张图）、OFD→HTML（HTMLExporter）、
//   OFD→TXT（TextExporter）、OFD→MARKDOWN（ContentExtractor 逐页取文字）。没有渲染器可用的组合（如 DOCX、DOC）
//   不重建渲染器：原内容照原样写出。includeAnnotations 不影响结果。
// POST /process/execute-process {abilityCode:"MERGE_FILES_WITH_CATALOG",params:{sourceFileUrls,sm4KeyHexes,
//   outputFileName,catalogs,addWatermark,generateCatalog,taskId}} → {resultFileUrl,outputFileName,fileSize}。
//   合并见 OfdMerge（ofdrw-tool 在本机的仓库里取不到，改在包结构上合并）；源须为 OFD；
//   generateCatalog 时按 catalogs 写目录；addWatermark 时再加系统水印。
// POST /process/apply-system-watermark {fileId,fileName,fileType,mimeType} → {applied,fileDataBase64}：
//   OFD 用 ofdrw 在每页加水印注释（Watermark）；PDF 用 PDFBox 在每页叠一行斜向半透明文字（Helvetica，
//   非 WinAnsi 字符写成 ?）；其他格式不处理，答 applied=false。水印文字取鉴权替身配置 watermark/watermark-config
//   的 text 字段（缺省 MED-INDEX）加当天日期。
// POST /process/record-doc-download RecordDocDownloadRequest（头 Authorization）→ 校验后答成功；
//   替身设了 PROCESS_INTERNAL_AUTH_TOKEN 时要求 "Bearer <token>"，否则答 code 401。
package com.weldanex.stubs;

import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.symmetric.SM4;
import com.fasterxml.jackson.databind.JsonNode;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;
import org.ofdrw.converter.ConvertHelper;
import org.ofdrw.converter.ImageMaker;
import org.ofdrw.converter.export.HTMLExporter;
import org.ofdrw.converter.export.TextExporter;
import org.ofdrw.core.basicType.ST_Box;
import org.ofdrw.layout.OFDDoc;
import org.ofdrw.layout.edit.Watermark;
import org.ofdrw.reader.ContentExtractor;
import org.ofdrw.reader.OFDReader;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

public final class ProcessStub {

    private final Path storageDir;
    private final IndexClient index;
    private final AuthStub auth;

    public ProcessStub(Path storageDir, IndexClient index, AuthStub auth) {
        this.storageDir = storageDir.toAbsolutePath().normalize();
        this.index = index;
        this.auth = auth;
    }

    public void register(StubServer s) {
        s.route("POST", "/process/convert-ofd", r -> convert(r.json()));
        s.route("POST", "/process/execute-process", r -> execute(r.json()));
        s.route("POST", "/process/apply-system-watermark", r -> watermark(r.json()));
        s.route("POST", "/process/record-doc-download", r -> {
            String token = System.getenv("PROCESS_INTERNAL_AUTH_TOKEN");
            if (token != null && !token.isBlank() && !("Bearer " + token.trim()).equals(r.header("Authorization"))) {
                return StubServer.fail(401, "内部调用凭证无效");
            }
            if (AuthStub.text(r.json(), "userId") == null) {
                return StubServer.fail(400, "userId 必填");
            }
            return StubServer.ok(null);
        });
    }

    // ----------------------------------------------------------------- 转换

    private StubServer.Answer convert(JsonNode req) throws Exception {
        String storeKey = AuthStub.text(req, "storeKey");
        String target = AuthStub.text(req, "targetFormat");
        if (storeKey == null || target == null) {
            return StubServer.fail(400, "storeKey 与 targetFormat 必填");
        }
        target = target.trim().toUpperCase(Locale.ROOT);
        byte[] src = read(storeKey, AuthStub.text(req, "sm4KeyHex"));
        String kind = kind(src);
        String ext = switch (target) {
            case "MARKDOWN", "MD" -> "md";
            case "JPEG", "JPG" -> "jpg";
            case "HTM", "HTML" -> "html";
            default -> target.toLowerCase(Locale.ROOT);
        };
        Path work = Files.createTempDirectory("stub-convert");
        try {
            Path in = work.resolve("in");
            Path out = work.resolve("out." + ext);
            Files.write(in, src);
            if (kind.equals("OFD") && ext.equals("pdf")) {
                ConvertHelper.toPdf(in, out);
            } else if (kind.equals("OFD") && (ext.equals("png") || ext.equals("jpg"))) {
                renderImage(in, out, ext);
            } else if (kind.equals("OFD") && ext.equals("html")) {
                try (HTMLExporter e = new HTMLExporter(in, out)) {
                    e.export();
                }
            } else if (kind.equals("OFD") && ext.equals("txt")) {
                try (TextExporter e = new TextExporter(in, out)) {
                    e.export();
                }
            } else if (kind.equals("OFD") && ext.equals("md")) {
                Files.writeString(out, markdown(in), StandardCharsets.UTF_8);
            } else {
                // 同格式或没有渲染器的组合：原样写出
                Files.write(out, src);
            }
            String taskId = AuthStub.text(req, "taskId");
            String fileName = baseName(storeKey) + "." + ext;
            byte[] result = Files.readAllBytes(out);
            String key = write(outputKey(taskId, fileName), result);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("fileUrl", key);
            data.put("fileName", fileName);
            data.put("outputFileName", fileName);
            data.put("fileSize", (long) result.length);
            return StubServer.ok(data);
        } finally {
            deleteTree(work);
        }
    }

    private static void renderImage(Path in, Path out, String ext) throws IOException {
        List<BufferedImage> pages = new ArrayList<>();
        try (OFDReader reader = new OFDReader(in)) {
            ImageMaker maker = new ImageMaker(reader, 5);
            for (int i = 0; i < reader.getNumberOfPages(); i++) {
                pages.add(maker.makePage(i));
            }
        }
        int w = pages.stream().mapToInt(BufferedImage::getWidth).max().orElse(1);
        int h = Math.max(pages.stream().mapToInt(BufferedImage::getHeight).sum(), 1);
        BufferedImage all = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = all.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        int y = 0;
        for (BufferedImage p : pages) {
            g.drawImage(p, 0, y, null);
            y += p.getHeight();
        }
        g.dispose();
        ImageIO.write(all, ext.equals("jpg") ? "jpeg" : "png", out.toFile());
    }

    private static String markdown(Path in) throws IOException {
        StringBuilder md = new StringBuilder();
        try (OFDReader reader = new OFDReader(in)) {
            ContentExtractor extractor = new ContentExtractor(reader);
            for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                md.append("## 第 ").append(i).append(" 页\n\n");
                for (String line : extractor.getPageContent(i)) {
                    md.append(line).append('\n');
                }
                md.append('\n');
            }
        }
        return md.toString();
    }

    // ----------------------------------------------------------------- 合并

    private StubServer.Answer execute(JsonNode req) throws Exception {
        String ability = AuthStub.text(req, "abilityCode");
        if (!"MERGE_FILES_WITH_CATALOG".equals(ability)) {
            return StubServer.fail(400, "不支持的处理能力: " + ability);
        }
        JsonNode params = req.path("params");
        JsonNode urls = params.path("sourceFileUrls");
        JsonNode keys = params.path("sm4KeyHexes");
        if (urls.size() == 0) {
            return StubServer.fail(400, "sourceFileUrls 不能为空");
        }
        String outName = params.path("outputFileName").asText("merged.ofd");
        List<byte[]> ofds = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++) {
            byte[] src = source(urls.get(i).asText(), keys.path(i).isNull() ? null : keys.path(i).asText(null));
            if (!kind(src).equals("OFD")) {
                return StubServer.fail(400, "第 " + (i + 1) + " 个源文件不是 OFD: " + urls.get(i).asText());
            }
            ofds.add(src);
        }
        JsonNode catalogs = params.path("generateCatalog").asBoolean(false) ? params.path("catalogs") : null;
        int dot = outName.lastIndexOf('.');
        byte[] result = OfdMerge.merge(ofds, catalogs, dot > 0 ? outName.substring(0, dot) : outName);
        if (params.path("addWatermark").asBoolean(false)) {
            result = ofdWatermark(result, watermarkText());
        }
        String key = write(outputKey(AuthStub.text(params, "taskId"), outName), result);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("resultFileUrl", key);
        data.put("outputFileName", outName);
        data.put("fileSize", (long) result.length);
        return StubServer.ok(data);
    }

    // ----------------------------------------------------------------- 水印

    private StubServer.Answer watermark(JsonNode req) throws Exception {
        String fileId = AuthStub.text(req, "fileId");
        if (fileId == null) {
            return StubServer.fail(400, "fileId 必填");
        }
        byte[] src = source(fileId, null);
        String text = watermarkText();
        byte[] out = switch (kind(src)) {
            case "OFD" -> ofdWatermark(src, text);
            case "PDF" -> pdfWatermark(src, text);
            default -> null;
        };
        Map<String, Object> vo = new LinkedHashMap<>();
        vo.put("applied", out != null);
        vo.put("fileDataBase64", out == null ? null : Base64.getEncoder().encodeToString(out));
        return StubServer.ok(vo);
    }

    private String watermarkText() {
        String text = "MED-INDEX";
        try {
            String cfg = auth.config("watermark", "watermark-config");
            if (cfg != null) {
                text = StubServer.JSON.readTree(cfg).path("text").asText(text);
            }
        } catch (IOException ignored) {
            // 配置不是 JSON 时用缺省文字
        }
        return text + " " + LocalDate.now();
    }

    static byte[] ofdWatermark(byte[] ofd, String text) throws IOException {
        Path work = Files.createTempDirectory("stub-wm");
        try {
            Path in = work.resolve("in.ofd");
            Path out = work.resolve("out.ofd");
            Files.write(in, ofd);
            try (OFDReader reader = new OFDReader(in); OFDDoc doc = new OFDDoc(reader, out)) {
                for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                    ST_Box box = reader.getPageSize(i);
                    Watermark wm = new Watermark(0, 0, box.getWidth(), box.getHeight());
                    wm.setValue(text).setFontSize(6).setColor("#ff0000").setGlobalAlpha(0.3).setAngle(30.0);
                    doc.addAnnotation(i, wm);
                }
            }
            return Files.readAllBytes(out);
        } finally {
            deleteTree(work);
        }
    }

    static byte[] pdfWatermark(byte[] pdf, String text) throws IOException {
        StringBuilder ascii = new StringBuilder();
        text.codePoints().forEach(c -> ascii.append(c >= 32 && c < 127 ? (char) c : '?'));
        try (PDDocument d = PDDocument.load(pdf)) {
            for (PDPage page : d.getPages()) {
                PDRectangle box = page.getMediaBox();
                try (PDPageContentStream cs = new PDPageContentStream(d, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                    PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
                    gs.setNonStrokingAlphaConstant(0.3f);
                    cs.setGraphicsStateParameters(gs);
                    cs.setNonStrokingColor(Color.RED);
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA_BOLD, 28);
                    cs.setTextMatrix(Matrix.getRotateInstance(Math.toRadians(30), box.getWidth() * 0.15f, box.getHeight() * 0.3f));
                    cs.showText(ascii.toString());
                    cs.endText();
                }
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            d.save(out);
            return out.toByteArray();
        }
    }

    // ----------------------------------------------------------------- 存储

    /** 源文件：纯数字且无密钥视为 fileId，经索引服务取存储元数据；否则为 storeKey。 */
    private byte[] source(String url, String keyHex) throws Exception {
        if ((keyHex == null || keyHex.isBlank()) && url.matches("\\d+")) {
            JsonNode meta = index.storageMeta(url);
            if (meta == null || AuthStub.text(meta, "storeKey") == null) {
                throw new IOException("索引服务无此文件的存储信息: fileId=" + url);
            }
            return read(AuthStub.text(meta, "storeKey"), AuthStub.text(meta, "encryptKey"));
        }
        return read(url, keyHex);
    }

    private byte[] read(String storeKey, String keyHex) throws IOException {
        byte[] bytes = Files.readAllBytes(resolve(storeKey));
        return keyHex == null || keyHex.isBlank() ? bytes : new SM4(HexUtil.decodeHex(keyHex)).decrypt(bytes);
    }

    private String write(String key, byte[] bytes) throws IOException {
        Path p = resolve(key);
        Files.createDirectories(p.getParent());
        Files.write(p, bytes);
        return key;
    }

    private Path resolve(String key) throws IOException {
        Path p = storageDir.resolve(key).normalize();
        if (!p.startsWith(storageDir)) {
            throw new IOException("storeKey 越出存储目录: " + key);
        }
        return p;
    }

    private static String outputKey(String taskId, String fileName) {
        String dir = taskId == null || taskId.isBlank() ? UUID.randomUUID().toString().replace("-", "") : taskId;
        return "process/output/" + dir + "/" + fileName.replace('/', '_').replace('\\', '_');
    }

    private static String baseName(String storeKey) {
        String name = storeKey.substring(storeKey.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** 按文件头判断格式：OFD（zip）、PDF，其余 UNKNOWN。 */
    static String kind(byte[] b) {
        if (b.length >= 4 && b[0] == 'P' && b[1] == 'K' && b[2] == 3 && b[3] == 4) {
            return "OFD";
        }
        if (b.length >= 4 && b[0] == '%' && b[1] == 'P' && b[2] == 'D' && b[3] == 'F') {
            return "PDF";
        }
        return "UNKNOWN";
    }

    private static void deleteTree(Path dir) {
        try (Stream<Path> s = Files.walk(dir)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // 临时目录清理失败不影响结果
        }
    }
}
