// 合并处理的一部分（代替 med-process 的 MERGE_FILES_WITH_CATALOG 合并）：把多个 OFD 按序并成一个单文档 OFD。
// ofdrw-tool 的 OFD 合并器（org.ofdrw:ofdrw-tool）在本机能用的仓库里没有 2.3.6 版，故在包结构上合并：
// 每个源文档的目录原样搬到 Doc_0/src<i>/ 下，其 XML 里的对象 ID 及 ID 引用（ID、Font、DrawParam、ResourceID、
// TemplateID、Relative、ColorSpace、Substitution、ImageMask、PageID、Thumbnail）整体加偏移以免冲突，
// 指向原文档目录的绝对路径改到新位置；各源的公共资源、文档资源分别并成一个 PublicRes.xml、DocumentRes.xml
// （ofdrw 读取时各只认一个）；新 Document.xml 依次列出全部页面、各源的模板页、
// 合并后的注释清单，按 catalogs 写目录（Outlines，跳到 fileIndexes[0] 所指源文件起始页 + pageIndex）。
// 源文档的签名不带入（合并后本就失效）；附件、自定义标引、书签（Bookmarks）也不带入。
package com.weldanex.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

final class OfdMerge {

    private static final Namespace OFD = Namespace.get("ofd", "http://www.ofdspec.org/2016");
    private static final Set<String> REF_ATTRS = Set.of("ID", "Font", "DrawParam", "ResourceID", "TemplateID",
            "Relative", "ColorSpace", "Substitution", "ImageMask", "PageID", "Thumbnail");

    private OfdMerge() {
    }

    static byte[] merge(List<byte[]> sources, JsonNode catalogs, String title) throws Exception {
        Map<String, byte[]> out = new LinkedHashMap<>();
        List<Element> pageAreas = new ArrayList<>();
        Element publicRes = DocumentHelper.createElement(QName.get("Res", OFD));
        Element documentRes = DocumentHelper.createElement(QName.get("Res", OFD));
        List<Element> templates = new ArrayList<>();
        List<Element> annotPages = new ArrayList<>();
        List<Long> pageIds = new ArrayList<>();
        List<String> pageLocs = new ArrayList<>();
        List<Integer> startPages = new ArrayList<>();
        long maxId = 0;

        for (int i = 0; i < sources.size(); i++) {
            Map<String, byte[]> zip = unzip(sources.get(i));
            byte[] ofdXml = zip.get("OFD.xml");
            if (ofdXml == null) {
                throw new IOException("第 " + (i + 1) + " 个源文件不是 OFD（缺 OFD.xml）");
            }
            Element body = parse(ofdXml).getRootElement().element("DocBody");
            String docRoot = strip(body.elementTextTrim("DocRoot"));
            String docDir = docRoot.contains("/") ? docRoot.substring(0, docRoot.lastIndexOf('/')) : "";
            String prefix = "src" + i + "/";
            String fromAbs = "/" + (docDir.isEmpty() ? "" : docDir + "/");
            String toAbs = "/Doc_0/" + prefix;
            Element doc = parse(zip.get(docRoot)).getRootElement();
            Element common = doc.element("CommonData");
            long offset = maxId;
            long srcMax = Long.parseLong(common.elementTextTrim("MaxUnitID"));

            for (Map.Entry<String, byte[]> e : zip.entrySet()) {
                String name = e.getKey();
                if (!name.startsWith(docDir.isEmpty() ? "" : docDir + "/") || name.equals(docRoot)
                        || name.equals("OFD.xml") || name.contains("/Signs/") || name.endsWith("/")) {
                    continue;
                }
                String rel = docDir.isEmpty() ? name : name.substring(docDir.length() + 1);
                out.put("Doc_0/" + prefix + rel, name.endsWith(".xml")
                        ? rewrite(e.getValue(), offset, fromAbs, toAbs) : e.getValue());
            }
            Element area = common.element("PageArea");
            if (area != null) {
                pageAreas.add(area.createCopy());
            }
            for (Element r : common.elements("PublicRes")) {
                mergeRes(out, loc(r.getTextTrim(), prefix, fromAbs, toAbs), publicRes);
            }
            for (Element r : common.elements("DocumentRes")) {
                mergeRes(out, loc(r.getTextTrim(), prefix, fromAbs, toAbs), documentRes);
            }
            for (Element t : common.elements("TemplatePage")) {
                Element c = t.createCopy();
                c.addAttribute("ID", String.valueOf(Long.parseLong(t.attributeValue("ID")) + offset));
                c.addAttribute("BaseLoc", loc(t.attributeValue("BaseLoc"), prefix, fromAbs, toAbs));
                templates.add(c);
            }
            startPages.add(pageIds.size());
            for (Element p : doc.element("Pages").elements("Page")) {
                String pageLoc = loc(p.attributeValue("BaseLoc"), prefix, fromAbs, toAbs);
                pageIds.add(Long.parseLong(p.attributeValue("ID")) + offset);
                pageLocs.add(pageLoc);
                // 页面没有自己的页面区域时，补上源文档的缺省区域（合并后的缺省区域取第一个源）
                if (area != null) {
                    String key = pageLoc.startsWith("/") ? pageLoc.substring(1) : "Doc_0/" + pageLoc;
                    Document content = parse(out.get(key));
                    if (content.getRootElement().element("Area") == null) {
                        Element a = area.createCopy();
                        a.setQName(QName.get("Area", OFD));
                        // CT_Page 的子元素次序：Template、PageRes、Area、Content、Actions
                        List<Element> kids = content.getRootElement().elements();
                        int at = kids.size();
                        for (int k = 0; k < kids.size(); k++) {
                            if (Set.of("Content", "Actions").contains(kids.get(k).getName())) {
                                at = k;
                                break;
                            }
                        }
                        kids.add(at, a);
                        out.put(key, content.asXML().getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
            String annots = doc.elementTextTrim("Annotations");
            if (annots != null && !annots.isEmpty()) {
                String annRel = annots.startsWith("/") ? strip(annots).substring(docDir.isEmpty() ? 0 : docDir.length() + 1) : annots;
                String annDir = annRel.contains("/") ? annRel.substring(0, annRel.lastIndexOf('/') + 1) : "";
                byte[] annXml = out.get("Doc_0/" + prefix + annRel);
                if (annXml != null) {
                    for (Element p : parse(annXml).getRootElement().elements("Page")) {
                        Element c = p.createCopy();
                        Element fileLoc = c.element("FileLoc");
                        if (!fileLoc.getTextTrim().startsWith("/")) {
                            fileLoc.setText(prefix + annDir + fileLoc.getTextTrim());
                        }
                        annotPages.add(c);
                    }
                }
            }
            maxId = offset + srcMax;
        }

        Document merged = DocumentHelper.createDocument();
        Element root = merged.addElement(QName.get("Document", OFD));
        Element common = root.addElement(QName.get("CommonData", OFD));
        common.addElement(QName.get("MaxUnitID", OFD)).setText(String.valueOf(maxId));
        if (!pageAreas.isEmpty()) {
            common.add(pageAreas.get(0));
        }
        if (!publicRes.elements().isEmpty()) {
            common.addElement(QName.get("PublicRes", OFD)).setText("PublicRes.xml");
            out.put("Doc_0/PublicRes.xml", xml(publicRes));
        }
        if (!documentRes.elements().isEmpty()) {
            common.addElement(QName.get("DocumentRes", OFD)).setText("DocumentRes.xml");
            out.put("Doc_0/DocumentRes.xml", xml(documentRes));
        }
        templates.forEach(common::add);
        Element pages = root.addElement(QName.get("Pages", OFD));
        for (int i = 0; i < pageIds.size(); i++) {
            pages.addElement(QName.get("Page", OFD))
                    .addAttribute("ID", String.valueOf(pageIds.get(i)))
                    .addAttribute("BaseLoc", pageLocs.get(i));
        }
        if (catalogs != null && catalogs.size() > 0) {
            addOutlines(root.addElement(QName.get("Outlines", OFD)), catalogs, startPages, pageIds);
        }
        if (!annotPages.isEmpty()) {
            root.addElement(QName.get("Annotations", OFD)).setText("Annotations.xml");
            Document ann = DocumentHelper.createDocument();
            Element annRoot = ann.addElement(QName.get("Annotations", OFD));
            annotPages.forEach(annRoot::add);
            out.put("Doc_0/Annotations.xml", ann.asXML().getBytes(StandardCharsets.UTF_8));
        }
        out.put("Doc_0/Document.xml", merged.asXML().getBytes(StandardCharsets.UTF_8));

        Document ofd = DocumentHelper.createDocument();
        Element ofdRoot = ofd.addElement(QName.get("OFD", OFD)).addAttribute("Version", "1.1").addAttribute("DocType", "OFD");
        Element docBody = ofdRoot.addElement(QName.get("DocBody", OFD));
        Element info = docBody.addElement(QName.get("DocInfo", OFD));
        info.addElement(QName.get("DocID", OFD)).setText(UUID.randomUUID().toString().replace("-", ""));
        info.addElement(QName.get("Title", OFD)).setText(title);
        info.addElement(QName.get("CreationDate", OFD)).setText(LocalDate.now().toString());
        info.addElement(QName.get("Creator", OFD)).setText("med-index-stubs");
        docBody.addElement(QName.get("DocRoot", OFD)).setText("Doc_0/Document.xml");
        Map<String, byte[]> all = new LinkedHashMap<>();
        all.put("OFD.xml", ofd.asXML().getBytes(StandardCharsets.UTF_8));
        all.putAll(out);
        return zip(all);
    }

    /**
     * 把一个源资源文件（已改过 ID）的资源并入合并后的资源：ofdrw 读取时只认一个公共资源和一个文档资源文件。
     * 资源里的相对文件路径（字体、多媒体文件）按源资源文件位置与其 BaseLoc 改成相对 Doc_0 的路径。
     */
    private static void mergeRes(Map<String, byte[]> out, String resLoc, Element into) throws Exception {
        String key = resLoc.startsWith("/") ? strip(resLoc) : "Doc_0/" + resLoc;
        byte[] xml = out.remove(key);
        if (xml == null) {
            return;
        }
        Element res = parse(xml).getRootElement();
        String dir = key.substring("Doc_0/".length(), key.lastIndexOf('/') + 1);
        String base = res.attributeValue("BaseLoc");
        String baseDir = base == null || base.isBlank() ? "" : base.endsWith("/") ? base : base + "/";
        String fileDir = baseDir.startsWith("/") ? baseDir : dir + baseDir;
        for (Element group : res.elements()) {
            Element target = into.element(group.getName());
            if (target == null) {
                target = into.addElement(QName.get(group.getName(), OFD));
            }
            for (Element item : group.elements()) {
                Element c = item.createCopy();
                for (String f : List.of("FontFile", "MediaFile")) {
                    Element file = c.element(f);
                    if (file != null && !file.getTextTrim().startsWith("/")) {
                        file.setText(fileDir + file.getTextTrim());
                    }
                }
                target.add(c);
            }
        }
    }

    private static byte[] xml(Element root) {
        Document d = DocumentHelper.createDocument();
        d.setRootElement(root);
        return d.asXML().getBytes(StandardCharsets.UTF_8);
    }

    private static void addOutlines(Element parent, JsonNode nodes, List<Integer> startPages, List<Long> pageIds) {
        for (JsonNode n : nodes) {
            Element elem = parent.addElement(QName.get("OutlineElem", OFD)).addAttribute("Title", n.path("name").asText(""));
            JsonNode fileIndexes = n.path("fileIndexes");
            int file = fileIndexes.size() > 0 ? fileIndexes.get(0).asInt() : n.path("fileIndex").asInt(0);
            int page = (file >= 0 && file < startPages.size() ? startPages.get(file) : 0) + n.path("pageIndex").asInt(0);
            if (page >= 0 && page < pageIds.size()) {
                elem.addElement(QName.get("Actions", OFD))
                        .addElement(QName.get("Action", OFD)).addAttribute("Event", "CLICK")
                        .addElement(QName.get("Goto", OFD))
                        .addElement(QName.get("Dest", OFD)).addAttribute("Type", "Fit")
                        .addAttribute("PageID", String.valueOf(pageIds.get(page)));
            }
            addOutlines(elem, n.path("children"), startPages, pageIds);
        }
    }

    /** 对象 ID 与 ID 引用加偏移；指向原文档目录的绝对路径改到新位置。 */
    private static byte[] rewrite(byte[] xml, long offset, String fromAbs, String toAbs) throws Exception {
        Document d = parse(xml);
        rewrite(d.getRootElement(), offset, fromAbs, toAbs);
        return d.asXML().getBytes(StandardCharsets.UTF_8);
    }

    private static void rewrite(Element e, long offset, String fromAbs, String toAbs) {
        e.attributes().forEach(a -> {
            String v = a.getValue();
            if (REF_ATTRS.contains(a.getName()) && v.matches("\\d+")) {
                a.setValue(String.valueOf(Long.parseLong(v) + offset));
            } else if (v.startsWith(fromAbs)) {
                a.setValue(toAbs + v.substring(fromAbs.length()));
            }
        });
        if (e.elements().isEmpty() && e.getTextTrim().startsWith(fromAbs)) {
            e.setText(toAbs + e.getTextTrim().substring(fromAbs.length()));
        }
        e.elements().forEach(c -> rewrite(c, offset, fromAbs, toAbs));
    }

    private static String loc(String loc, String prefix, String fromAbs, String toAbs) {
        return loc.startsWith("/") ? (loc.startsWith(fromAbs) ? toAbs + loc.substring(fromAbs.length()) : loc) : prefix + loc;
    }

    private static String strip(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }

    private static Document parse(byte[] xml) throws Exception {
        return new org.dom4j.io.SAXReader().read(new ByteArrayInputStream(xml));
    }

    private static Map<String, byte[]> unzip(byte[] bytes) throws IOException {
        Map<String, byte[]> m = new LinkedHashMap<>();
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                if (!e.isDirectory()) {
                    m.put(strip(e.getName()), zin.readAllBytes());
                }
            }
        }
        return m;
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zos.putNextEntry(new ZipEntry(e.getKey()));
                zos.write(e.getValue());
                zos.closeEntry();
            }
        }
        return bos.toByteArray();
    }
}
