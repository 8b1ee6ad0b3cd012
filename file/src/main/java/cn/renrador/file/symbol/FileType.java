/*
 * Maps three kinds of input (a bare suffix, a URL-encoded path, or a constant's name) to one of
 * the enum's categories, falling back to ALL whenever nothing matches.
 */
package cn.renrador.file.symbol;

import java.net.URLDecoder;

/**
 * 文件条目类别
 */
public enum FileType {
    ALL,
    PDF,
    PPT,
    WORD,
    PHOTO,;

    /**
     * 通过文件后缀名 判断属于哪个类别的文件的条目
     *
     * @param type 文件后缀名
     * @return 文件类别 如果类别不在上面类型规定中则为ALL
     */
    public static FileType getType(String type) {
        // Matching is exact and case-sensitive, so "PDF" or ".pdf" gives ALL, and a null suffix
        // also falls through to ALL.
        if ("pdf".equals(type)) {
            return PDF;

        }
        if ("doc".equals(type) || "docx".equals(type)) {
            return WORD;

        }
        if ("ppt".equals(type) || "pptx".equals(type)) {
            return PPT;

        }
        if ("jpg".equals(type) || "png".equals(type)) {
            return PHOTO;

        }

        return ALL;
    }


    public static FileType parsePath(String path) {
        if (path == null || path.isEmpty()) {
            return ALL;
        }

        // Decoding first lets percent-encoded separators match. Segments are tested in the order
        // PDF, WORD, PPT, PHOTO, so "x/WORD/PDF/a" gives PDF.
        path = URLDecoder.decode(path);
        if (path.indexOf("/PDF/") > 0) {
            return PDF;
        }
        if (path.indexOf("/WORD/") > 0) {
            return WORD;
        }
        if (path.indexOf("/PPT/") > 0) {
            return PPT;
        }
        if (path.indexOf("/PHOTO/") > 0) {
            return PHOTO;
        }

        return ALL;

    }

    /**
     * Unlike valueOf, this returns ALL instead of throwing for null, empty, lowercase or unknown
     * names.
     */
    public static FileType toFileType(String value) {
        if (value == null || value.isEmpty()) {
            return ALL;
        }

        if (value.equals("PDF")) {
            return PDF;

        }

        if (value.equals("WORD")) {
            return WORD;

        }

        if (value.equals("PPT")) {
            return PPT;

        }

        if (value.equals("PHOTO")) {
            return PHOTO;

        }
        return ALL;
    }
}
