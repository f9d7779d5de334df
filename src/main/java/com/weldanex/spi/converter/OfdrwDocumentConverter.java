/*
 * Converts uploaded documents to OFD using the ofdrw converter library. OFD input is returned
 * unchanged, PDF and JPG/JPEG/PNG input are converted, and any other format is rejected with
 * DOC_CONVERT_FAILED. Each conversion writes the input to its own new temporary directory, because
 * the converters read from a file path. The directory is removed in a finally block, and any
 * conversion error is wrapped in a BizException with the same error code.
 */
package com.weldanex.spi.converter;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Locale;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
import org.ofdrw.converter.ofdconverter.ImageConverter;
import org.ofdrw.converter.ofdconverter.PDFConverter;

/**
 * 基于 ofdrw-converter 的文档转换实现: PDF、图片(JPG/JPEG/PNG)转OFD, OFD原样返回, 其余格式拒绝。
 */
@Slf4j
public class OfdrwDocumentConverter implements DocumentConverter {

    @Override
    public byte[] convertToOfd(byte[] sourceData, String sourceFormat) {
        // A null format becomes "", and the value is trimmed and upper-cased with Locale.ROOT, so
        // " pdf " becomes PDF; an empty format goes to the default branch and is rejected.
        String format = sourceFormat == null ? "" : sourceFormat.trim().toUpperCase(Locale.ROOT);
        switch (format) {
            case "OFD":
                // OFD input returns the same array without a copy or any check that it is a valid
                // OFD.
                return sourceData;
            case "PDF":
            case "JPG":
            case "JPEG":
            case "PNG":
                break;
            default:
                throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "不支持的源文件格式: " + sourceFormat);
        }

        // The variable starts as null so the finally block can tell whether the directory was ever
        // created.
        Path workDir = null;
        try {
            workDir = Files.createTempDirectory("ofd-convert-");
            // The file is named after the format, for example source.png, so each converter gets a
            // file with the right extension.
            Path source = workDir.resolve("source." + format.toLowerCase(Locale.ROOT));
            Files.write(source, sourceData);
            byte[] ofd;
            if ("PDF".equals(format)) {
                Path target = workDir.resolve("target.ofd");
                // The PDF converter writes to a target file, which is read back only after
                // try-with-resources has closed the converter.
                try (PDFConverter converter = new PDFConverter(target)) {
                    converter.convert(source);
                }
                ofd = Files.readAllBytes(target);
            } else {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Image conversion writes into memory instead, and toByteArray is called after
                // close so that the output is complete.
                try (ImageConverter converter = new ImageConverter(out)) {
                    converter.convert(source);
                }
                ofd = out.toByteArray();
            }
            log.info("文档转换OFD完成: format={}, sourceSize={}, ofdSize={}", format, sourceData.length, ofd.length);
            return ofd;
        } catch (Exception e) {
            log.warn("文档转换OFD失败: format={}, error={}", format, e.getMessage());
            // Every failure, including I/O errors and converter runtime errors, leaves as
            // DOC_CONVERT_FAILED, with the cause attached.
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "文档转换OFD失败: " + e.getMessage(), e);
        } finally {
            // Cleanup runs on success and on failure alike.
            deleteQuietly(workDir);
        }
    }

    private static void deleteQuietly(Path dir) {
        if (dir == null) {
            return;
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            // Reverse path order deletes files before the directories that hold them; failed
            // deletes are ignored.
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            log.warn("清理转换临时目录失败: dir={}", dir);
        }
    }
}
