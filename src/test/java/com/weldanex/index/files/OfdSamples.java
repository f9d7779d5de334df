package com.weldanex.index.files;

import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.symmetric.SM4;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.ofdrw.core.basicStructure.ofd.docInfo.CustomDatas;
import org.ofdrw.layout.OFDDoc;
import org.ofdrw.layout.element.Paragraph;

/**
 * 测试用 OFD 样本：一页文字并带自定义数据（doc_meta）；按 STORAGE_DIR 放明文件与 SM4 密文件。
 */
public final class OfdSamples {

    /** 与替身相同的存储目录 */
    public static final Path STORAGE = Path.of(System.getenv().getOrDefault("STORAGE_DIR", "/tmp/med-index-storage"));

    private OfdSamples() {
    }

    /** 一页 OFD，正文 text，自定义数据 title=title */
    public static byte[] ofd(String title, String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (OFDDoc doc = new OFDDoc(out)) {
            doc.getOfdDir().getOfd().getDocBody().getDocInfo().setCustomDatas(new CustomDatas().addCustomData("title", title));
            doc.add(new Paragraph(text, 5d));
        } catch (Exception e) {
            throw new IOException(e);
        }
        return out.toByteArray();
    }

    /** 把 data 写到存储目录下 key；sm4KeyHex 非空时先用 SM4 加密 */
    public static void put(String key, byte[] data, String sm4KeyHex) throws IOException {
        Path p = STORAGE.resolve(key);
        Files.createDirectories(p.getParent());
        Files.write(p, sm4KeyHex == null ? data : new SM4(HexUtil.decodeHex(sm4KeyHex)).encrypt(data));
    }
}
