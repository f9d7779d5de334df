/*
 * Drives the archive and document-index endpoints through the ApiTestSupport helpers, then checks
 * database rows, the search index and the message broker directly. A @BeforeAll step archives one
 * two-page OFD under this instance's org, dept and patient codes. It also generates a second,
 * file-less document for the same patient. Several tests read the ids it leaves in instance
 * fields. The MQ test changes the notify service's mode by reflection and sets it back to FEIGN
 * afterwards, because that bean is still used after the test ends.
 */
package com.weldanex.index.archive;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.crypto.SmUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.index.service.impl.CompositeIndexNotifyServiceImpl;
import com.weldanex.index.support.ApiTestSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.ofdrw.reader.OFDReader;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 归档流水线与文档索引的各个接口：经 HTTP 调用运行中的服务（PostgreSQL、stubs/ 替身），核对答复与写下的行。
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ArchiveApiTest extends ApiTestSupport {

    /**
     * These are the page texts of the OFD archived in archiveTwoDocuments. ArchiveRulesTest reads
     * them too, so changing them affects both classes.
     */
    static final String PAGE1 = "门诊病历 Outpatient page one 高血压";
    static final String PAGE2 = "第二页 Page two 复诊";

    @Value("${elasticsearch.url}")
    private String esUrl;
    @Autowired
    private CompositeIndexNotifyServiceImpl notifyService;
    @Autowired
    private AmqpAdmin amqpAdmin;
    @Autowired
    private RabbitTemplate rabbitTemplate;

    private final ObjectMapper json = new ObjectMapper();
    /**
     * This suffix is appended to every code, title and store key this class creates.
     */
    private final String s = suffix();
    private final String org = "ORG-" + s;
    private final String dept = "DEPT-" + s;
    private final String patient = "P-" + s;
    private String ofdKey;
    private String docId1;
    private long fileId1;
    private long indexId1;
    private long indexId2;

    @BeforeAll
    void archiveTwoDocuments() {
        // Stores a two-page OFD under its own key. collectAnswersIndexAndFileIds reuses this key
        // as its fileUrl.
        ofdKey = store("archive-test/" + s + ".ofd", ofd(null, PAGE1, PAGE2), null);
        Map<String, Object> r = call(HttpMethod.POST, "/document/external/receive", null,
                sourceData("门诊病历" + s, org, dept, "DR-" + dept, patient, ofdKey));
        assertThat(code(r)).isEqualTo(200);
        Map<String, Object> vo = data(r);
        // The response already reports ARCHIVED, and the lookups that follow rely on the rows
        // existing as soon as the call returns.
        assertThat(vo.get("archiveStatus")).isEqualTo("ARCHIVED");
        docId1 = (String) vo.get("docId");
        fileId1 = fileIdOf(docId1);
        indexId1 = indexIdOf(fileId1);
        // A second document for the same patient, org and dept with no file key. Its index id lets
        // the list tests expect two hits.
        indexId2 = indexIdOf(fileIdOf(data(call(HttpMethod.POST, "/document/generate", null,
                sourceData("复诊记录" + s, org, dept, "DR-" + dept, patient, null)))));
    }

    @Test
    void registerWritesFileIndexEventAndRootChainNode() {
        // fileSize goes out as 1234 and comes back from JDBC as a Long, so the expected value
        // below is written 1234L.
        Map<String, Object> r = call(HttpMethod.POST, "/file/register", null, Map.of("fileName", "orig-" + s + ".pdf",
                "fileType", "PDF", "docTitle", "登记" + s, "fileSize", 1234, "deptCode", dept, "operatorId", 1001));
        Map<String, Object> vo = data(r);
        assertThat(vo.get("eventStatus")).isEqualTo("REGISTERED");
        long fileId = Long.parseLong(vo.get("fileId").toString());
        // No category, visibility or store type is sent, so the values checked here are the ones
        // the server fills in itself.
        assertThat(jdbc.queryForMap("SELECT i.status, i.doc_category, i.visibility, t.store_type, t.file_size FROM files_index i "
                + "JOIN files_type t ON t.file_id = i.file_id WHERE i.id = ?", Long.parseLong(vo.get("indexId").toString())))
                .containsEntry("status", "PUBLISHED").containsEntry("doc_category", "GENERAL")
                .containsEntry("visibility", "PRIVATE").containsEntry("store_type", "MINIO").containsEntry("file_size", 1234L);
        // The event row is joined to its chain node by event_id. A fresh registration already has
        // one root node.
        assertThat(jdbc.queryForMap("SELECT e.source_file_id, e.event_status, c.convert_type, c.chain_status FROM file_index_event e "
                + "JOIN file_conversion_chain c ON c.event_id = e.event_id WHERE e.event_id = ?", vo.get("eventId")))
                .containsEntry("source_file_id", fileId).containsEntry("event_status", "REGISTERED")
                .containsEntry("convert_type", "ORIGINAL_UPLOAD").containsEntry("chain_status", "SUCCESS");

        // fileName is left out, and the 400 message must name the missing field.
        Map<String, Object> bad = call(HttpMethod.POST, "/file/register", null, Map.of("fileType", "PDF", "docTitle", "x"));
        assertThat(code(bad)).isEqualTo(400);
        assertThat(bad.get("msg").toString()).contains("fileName");
    }

    @Test
    void receiveArchivesOfdWithPagesMetaSnapshotTagsAndSearchDocument() {
        // Owner, org and group are stored as ids into index_users, index_orgs and index_groups.
        // Joining back to their codes shows the receive call linked them from the patient, org and
        // dept codes.
        assertThat(jdbc.queryForMap("SELECT i.status, i.sync_status, i.doc_category, i.dept_code, u.code owner, o.code org, g.code grp "
                + "FROM files_index i JOIN index_users u ON u.id = i.owner_id JOIN index_orgs o ON o.id = i.org_id "
                + "JOIN index_groups g ON g.id = i.group_id WHERE i.id = ?", indexId1))
                .containsEntry("status", "PUBLISHED").containsEntry("sync_status", "SYNCED").containsEntry("doc_category", "EMR")
                .containsEntry("owner", patient).containsEntry("org", org).containsEntry("grp", dept);
        // Only pages with a vector are returned, so this also checks that each page text was
        // embedded. ORDER BY page_index keeps the expected page order.
        assertThat(jdbc.queryForList("SELECT page_content FROM files_content WHERE file_id = ? AND page_vector IS NOT NULL "
                + "ORDER BY page_index", String.class, fileId1)).containsExactly(PAGE1, PAGE2);
        assertThat(jdbc.queryForList("SELECT meta_key FROM files_meta WHERE file_id = ?", String.class, fileId1))
                .containsExactlyInAnyOrder("doc_id", "doc_meta");
        // The expected value is the SM3 hex digest of the ID card literal, so the snapshot column
        // holds a digest and not the number itself.
        assertThat(jdbc.queryForMap("SELECT diagnosis_name, id_card_hash FROM doc_source_data_snapshot WHERE doc_id = ?", docId1))
                .containsEntry("diagnosis_name", "高血压").containsEntry("id_card_hash", SmUtil.sm3("110101199001011234"));
        // This uses contains, not containsExactly, so the file may carry more tags than these
        // four.
        assertThat(jdbc.queryForList("SELECT tag_code FROM files_tag_relation WHERE file_id = ?", String.class, fileId1))
                .contains("SYS_VISIT_OUTPATIENT", "SYS_TYPE_EMR", "SYS_DEPT_" + dept, "SYS_ENCRYPTED");
        // The search document is keyed by the index id, not the file id. Its title carries the
        // ".ofd" extension on top of the title that was sent.
        Map<String, Object> es = rest.exchange(esUrl + "/medical_doc_index/_doc/" + indexId1, HttpMethod.GET, null, JSON).getBody();
        assertThat(es.get("found")).isEqualTo(true);
        Map<String, Object> source = (Map<String, Object>) es.get("_source");
        assertThat(source).containsEntry("orgId", org).containsEntry("docTitle", "门诊病历" + s + ".ofd");
        assertThat((List<?>) source.get("pages")).hasSize(2);
    }

    @Test
    void generateArchivesNonOfdWithoutPagesAndRefusesInvalidInput() {
        // Plain bytes are stored under a .txt key. Archiving still ends PUBLISHED, but no page
        // rows are written.
        String key = store("archive-test/" + s + ".txt", "not an ofd".getBytes(), null);
        Map<String, Object> r = call(HttpMethod.POST, "/document/generate", null,
                sourceData("文本" + s, org, dept, "DR-" + dept, patient, key));
        assertThat(code(r)).isEqualTo(200);
        long fileId = fileIdOf(data(r));
        assertThat(jdbc.queryForObject("SELECT status FROM files_index WHERE file_id = ?", String.class, fileId)).isEqualTo("PUBLISHED");
        assertThat(jdbc.queryForObject("SELECT count(*) FROM files_content WHERE file_id = ?", Long.class, fileId)).isZero();
        // 科室编码为空的医生在同一机构下只登记一个科室
        for (int i = 0; i < 2; i++) {
            // Two runs use an empty dept code under a fresh org. The count below shows the second
            // run reused the group created by the first.
            assertThat(code(call(HttpMethod.POST, "/document/generate", null, sourceData("无科室" + s, "ORG3-" + s, "", "DR-" + dept, patient, null)))).isEqualTo(200);
        }
        assertThat(jdbc.queryForObject("SELECT count(*) FROM index_groups g JOIN index_orgs o ON o.id = g.org_id WHERE o.code = ?",
                Long.class, "ORG3-" + s)).isEqualTo(1L);

        // sourceData returns a mutable map, so provider can be removed to make the request
        // invalid.
        Map<String, Object> noProvider = sourceData("无医生" + s, org, dept, "DR-" + dept, patient, null);
        noProvider.remove("provider");
        Map<String, Object> bad = call(HttpMethod.POST, "/document/external/receive", null, noProvider);
        assertThat(code(bad)).isEqualTo(400);
        assertThat(bad.get("msg").toString()).contains("provider");
    }

    @Test
    void collectAnswersIndexAndFileIds() {
        // This is the nested request shape that /internal/document/collect takes. fileUrl points
        // at the OFD stored in archiveTwoDocuments, which is why two page rows are expected.
        Map<String, Object> dto = Map.of(
                "docIdentity", Map.of("docTitle", "采集" + s, "visitId", "VC-" + s, "docCategory", "REPORT", "docType", "EMR",
                        "sourceFormat", "OFD", "orgId", org, "orgName", "医院" + org),
                "patientInfo", Map.of("patientId", "PC-" + s, "patientName", "王五"),
                "providerInfo", Map.of("creatorId", "DRC-" + s, "creatorName", "赵医生", "creatorDeptCode", dept),
                "clinicalInfo", Map.of("visitType", "INPATIENT", "diagnosisName", "阑尾炎"),
                "contentPayload", Map.of("fileUrl", ofdKey));
        Map<String, Object> vo = data(call(HttpMethod.POST, "/internal/document/collect", null, dto));
        long fileId = Long.parseLong(vo.get("fileId").toString());
        assertThat(jdbc.queryForMap("SELECT file_id, doc_category FROM files_index WHERE id = ?", Long.parseLong(vo.get("indexId").toString())))
                .containsEntry("file_id", fileId).containsEntry("doc_category", "REPORT");
        // Snapshots written by this path carry INTERNAL as their source system.
        assertThat(jdbc.queryForObject("SELECT source_system FROM doc_source_data_snapshot WHERE doc_id = ?", String.class, vo.get("docId")))
                .isEqualTo("INTERNAL");
        assertThat(jdbc.queryForObject("SELECT count(*) FROM files_content WHERE file_id = ?", Long.class, fileId)).isEqualTo(2L);
        assertThat(code(call(HttpMethod.POST, "/internal/document/collect", null, Map.of("docIdentity", Map.of())))).isEqualTo(400);
    }

    @Test
    void convertPdfToOfdAndRefuseUnsupportedFormat() throws Exception {
        // A one-page blank PDF built in memory with PDFBox is the conversion input.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
        Map<String, Object> r = convert(pdf.toByteArray(), "PDF");
        // The converted OFD comes back Base64-encoded in data. Opening it with OFDReader checks
        // that it parses and still has exactly one page.
        byte[] ofd = Base64.getDecoder().decode((String) data(r));
        try (OFDReader reader = new OFDReader(new ByteArrayInputStream(ofd))) {
            assertThat(reader.getPageList().size()).isEqualTo(1);
        }
        assertThat(code(convert(pdf.toByteArray(), "DOCX"))).isEqualTo(50101);
    }

    @Test
    void detailAndListsByOwnerOrgDoctorAdminAndDept() {
        // ownerName, orgName and groupName are expected as a fixed prefix plus the code. filePages
        // 2 matches the two pages of the archived OFD.
        Map<String, Object> detail = data(call(HttpMethod.GET, "/doc/detail/" + indexId1, null, null));
        assertThat(detail).containsEntry("ownerName", "患者" + patient).containsEntry("orgName", "医院" + org)
                .containsEntry("groupName", "科" + dept).containsEntry("filePages", 2);
        assertThat((List<?>) detail.get("tagList")).hasSize(5);
        assertThat(code(call(HttpMethod.GET, "/doc/detail/-1", null, null))).isEqualTo(40002);

        long ownerId = jdbc.queryForObject("SELECT id FROM index_users WHERE code = ?", Long.class, patient);
        long orgId = jdbc.queryForObject("SELECT id FROM index_orgs WHERE code = ?", Long.class, org);
        HttpHeaders admin = user("ADM-" + s, "SYSTEM_ADMIN", null, org);
        // The patient can list by ownerId and the admin can list by orgId. The admin asking by
        // ownerId gets 40301, and so does a doctor who gives no filter.
        assertThat(ids(data(call(HttpMethod.GET, "/doc/list?ownerId=" + ownerId, user(patient, "PATIENT", null, null), null)))).contains(indexId1, indexId2);
        assertThat(ids(data(call(HttpMethod.GET, "/doc/list?orgId=" + orgId + "&category=EMR", admin, null)))).contains(indexId1, indexId2);
        assertThat(code(call(HttpMethod.GET, "/doc/list?ownerId=" + ownerId, admin, null))).isEqualTo(40301);
        assertThat(code(call(HttpMethod.GET, "/doc/list", user("DOC-" + s, "DOCTOR", dept, org), null))).isEqualTo(40301);

        // 同一科室编码也登记在另一机构下
        call(HttpMethod.POST, "/document/generate", null, sourceData("他院" + s, "ORG2-" + s, dept, "DR-" + dept, patient, null));

        // This runs once for a doctor header with no org and once for the admin. Each must see
        // exactly one group, for the original org, even though the same dept code now also exists
        // under ORG2.
        for (HttpHeaders who : List.of(user("DOC-" + s, "DOCTOR", dept, null), admin)) {
            List<Map<String, Object>> groups = data(call(HttpMethod.GET, "/doc/list/group-by-org?category=EMR", who, null));
            assertThat(groups).singleElement().satisfies(g -> {
                assertThat(g).containsEntry("orgCode", org);
                assertThat(ids((List<Map<String, Object>>) g.get("docList"))).contains(indexId1, indexId2);
            });
        }

        HttpHeaders doctor = user("DOC-" + s, "DOCTOR", dept, null);
        // With size=1, the call without page and the call with page=2 each return one document,
        // and the two documents must differ.
        List<Map<String, Object>> page1 = data(call(HttpMethod.GET, "/doc/list/by-dept?deptCode=" + dept + "&size=1", doctor, null));
        List<Map<String, Object>> page2 = data(call(HttpMethod.GET, "/doc/list/by-dept?deptCode=" + dept + "&page=2&size=1", doctor, null));
        // A doctor header whose dept differs from the requested deptCode is refused with 40301.
        assertThat(code(call(HttpMethod.GET, "/doc/list/by-dept?deptCode=" + dept, user("DOC-" + s, "DOCTOR", "X" + dept, null), null))).isEqualTo(40301);
        assertThat(page1).hasSize(1);
        assertThat(page2).hasSize(1);
        assertThat(page1.get(0).get("id")).isNotEqualTo(page2.get(0).get("id"));
    }

    @Test
    void contentPagesAndOnePage() {
        List<Map<String, Object>> pages = data(call(HttpMethod.GET, "/content/" + fileId1 + "/pages", null, null));
        assertThat(pages).extracting(p -> p.get("pageContent")).containsExactly(PAGE1, PAGE2);
        // pageIndex counts from 1, so the second listed page has index 2.
        Map<String, Object> page = data(call(HttpMethod.GET, "/content/page/" + pages.get(1).get("id"), null, null));
        assertThat(page).containsEntry("pageIndex", 2).containsEntry("extractStatus", "DONE");
        assertThat(code(call(HttpMethod.GET, "/content/page/-1", null, null))).isEqualTo(40002);
    }

    @Test
    void conversionTreeAncestorsAndDescendants() {
        Map<String, Object> reg = data(call(HttpMethod.POST, "/file/register", null,
                Map.of("fileName", "scan-" + s + ".jpg", "fileType", "JPG", "docTitle", "扫描" + s)));
        long a = Long.parseLong(reg.get("fileId").toString());
        // b and c are random ids in [2^40, 2^50) inserted straight into the chain table, which
        // makes a clash with other rows unlikely. Each chain row's id equals its file_id.
        long b = ThreadLocalRandom.current().nextLong(1L << 40, 1L << 50);
        long c = b + 1;
        String eventId = (String) reg.get("eventId");
        // Builds the chain a → b → c. b is an IMAGE_TO_PDF child of a, and c is a terminal
        // PDF_TO_OFD child of b, both under a's event. The tree should therefore hold the root
        // plus these two nodes.
        jdbc.update("INSERT INTO file_conversion_chain (id, file_id, parent_file_id, event_id, convert_type, converter, chain_status, is_terminal) "
                + "VALUES (?, ?, ?, ?, 'IMAGE_TO_PDF', 'ofdrw', 'SUCCESS', false), (?, ?, ?, ?, 'PDF_TO_OFD', 'ofdrw', 'SUCCESS', true)",
                b, b, a, eventId, c, c, b, eventId);

        Map<String, Object> tree = data(call(HttpMethod.GET, "/event/tree/" + eventId, null, null));
        assertThat(tree).containsEntry("eventStatus", "REGISTERED");
        assertThat((List<Map<String, Object>>) tree.get("chains")).extracting(n -> n.get("convertType"))
                .containsExactlyInAnyOrder("ORIGINAL_UPLOAD", "IMAGE_TO_PDF", "PDF_TO_OFD");
        // Ancestors walk parent_file_id upward from c and descendants walk downward from a.
        // Neither list includes the starting file.
        assertThat(fileIds(data(call(HttpMethod.GET, "/file/" + c + "/ancestors", null, null)))).containsExactlyInAnyOrder(a, b);
        assertThat(fileIds(data(call(HttpMethod.GET, "/file/" + a + "/descendants", null, null)))).containsExactlyInAnyOrder(b, c);
        assertThat(code(call(HttpMethod.GET, "/event/tree/none-" + s, null, null))).isEqualTo(40002);
    }

    @Test
    void mqModePublishesArchivedEventAsJson() throws Exception {
        // declareQueue() with no name creates a server-named queue. Binding it to the archive
        // exchange and routing key copies every event published from here on into it.
        Queue queue = amqpAdmin.declareQueue();
        amqpAdmin.declareBinding(new Binding(queue.getName(), Binding.DestinationType.QUEUE, "doc.archived.exchange", "doc.archived", null));
        long indexId;
        try {
            // The mode is MQ only around the generate call and is reset in finally, so a failing
            // call cannot leave MQ mode on for later tests.
            ReflectionTestUtils.setField(notifyService, "notifyMode", "MQ");
            indexId = indexIdOf(fileIdOf(data(call(HttpMethod.POST, "/document/generate", null,
                    sourceData("MQ" + s, org, dept, "DR-" + dept, patient, null)))));
        } finally {
            ReflectionTestUtils.setField(notifyService, "notifyMode", "FEIGN");
        }
        try {
            Message message;
            JsonNode event = null;
            // Events for other documents may already be queued. Each receive waits up to 5 s, and
            // the loop skips events whose docId is not this index id. It stops at the first match
            // or when a wait times out.
            while ((message = rabbitTemplate.receive(queue.getName(), 5000)) != null) {
                JsonNode node = json.readTree(message.getBody());
                // The event's docId carries the index id as a string.
                if (node.path("docId").asText().equals(String.valueOf(indexId))) {
                    assertThat(message.getMessageProperties().getContentType()).isEqualTo(MediaType.APPLICATION_JSON_VALUE);
                    event = node;
                    break;
                }
            }
            assertThat(event).isNotNull();
        } finally {
            // The queue is deleted even when the assertion above fails.
            amqpAdmin.deleteQueue(queue.getName());
        }
        // No search document is expected for this index id, because in MQ mode the generate call
        // did not write one directly.
        Map<String, Object> es = rest.exchange(esUrl + "/medical_doc_index/_doc/" + indexId, HttpMethod.GET, null, JSON).getBody();
        assertThat(es.get("found")).isEqualTo(false);
    }

    /**
     * Posts the raw bytes as application/octet-stream, with the source format as a query
     * parameter.
     */
    private Map<String, Object> convert(byte[] body, String format) {
        HttpHeaders h = new HttpHeaders();
        h.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        return rest.exchange("/document/convert?sourceFormat=" + format, HttpMethod.POST, new HttpEntity<>(body, h), JSON).getBody();
    }

    /**
     * Jackson may deliver ids as Integer or Long, so each one goes through toString and parseLong
     * before being compared with long fields.
     */
    private static List<Long> ids(List<Map<String, Object>> list) {
        return list.stream().map(m -> Long.parseLong(m.get("id").toString())).toList();
    }

    private static List<Long> fileIds(List<Map<String, Object>> list) {
        return list.stream().map(m -> Long.parseLong(m.get("fileId").toString())).toList();
    }
}
