package com.weldanex.index.archive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.ofdrw.layout.OFDDoc;
import org.ofdrw.layout.element.PageAreaFiller;
import org.ofdrw.layout.element.Paragraph;

/**
 * 归档测试的样本：用 ofdrw 生成的两页 OFD（每页一段中英文字）与外部推送的 SourceDataDTO（JSON Map）。
 */
final class ArchiveSamples {

    static final String PAGE1 = "门诊病历 Outpatient page one 高血压";
    static final String PAGE2 = "第二页 Page two 复诊";

    private ArchiveSamples() {
    }

    /** 本次运行唯一的后缀 */
    static String suffix() {
        return UUID.randomUUID().toString().substring(0, 8).toUpperCase();
    }

    /** 两页 OFD：第一页 PAGE1，第二页 PAGE2 */
    static byte[] twoPageOfd() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (OFDDoc doc = new OFDDoc(out)) {
            doc.add(new Paragraph(PAGE1, 5d));
            doc.add(new PageAreaFiller());
            doc.add(new Paragraph(PAGE2, 5d));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** 把字节原样写到存储目录下的 key（归档以空密钥下载 content.fileUrl，即读原文） */
    static String store(String basePath, String key, byte[] bytes) {
        try {
            Path target = Path.of(basePath, key);
            Files.createDirectories(target.getParent());
            Files.write(target, bytes);
            return key;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** 外部推送的源数据：机构 org、科室 dept、患者 patientId，文件地址 fileUrl（可为 null） */
    static Map<String, Object> sourceData(String title, String org, String dept, String patientId, String fileUrl) {
        Map<String, Object> d = new HashMap<>();
        d.put("sourceSystem", "HIS");
        d.put("visitId", "V-" + patientId);
        d.put("docType", "EMR");
        d.put("docTitle", title);
        d.put("sourceFormat", "OFD");
        d.put("orgId", org);
        d.put("orgName", "医院" + org);
        d.put("patient", Map.of("patientId", patientId, "patientName", "患者" + patientId, "genderCode", "1",
                "birthDate", "1990-01-01", "idCardNo", "110101199001011234"));
        d.put("provider", Map.of("creatorId", "DR-" + dept, "creatorName", "医生" + dept, "creatorDeptCode", dept,
                "creatorDeptName", "科" + dept, "signerTitle", "主治医师"));
        d.put("clinical", Map.of("visitType", "OUTPATIENT", "diagnosisCode", "I10", "diagnosisName", "高血压",
                "chiefComplaint", "头晕"));
        if (fileUrl != null) {
            d.put("content", Map.of("fileUrl", fileUrl));
        }
        return d;
    }
}
