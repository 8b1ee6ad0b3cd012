package cn.renrador.file.model;

public class FileInfo {
    private String Name;
    private String Type;
    private String bucket;
    private long size;      //文件大小
    private String date;  //创建/更改时间
    private String path;    //全路径

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        // Derived once and cached, so a later setPath does not change Name. A path without '/'
        // yields "".
        if (Name==null) Name = getInfoFromFilepath(path,'/');
        return Name;
    }

    public void setName(String fileName) {
        Name = fileName;
    }

    public String getType() {
        if (Type==null) Type = getInfoFromFilepath(path,'.');
        return Type;
    }

    public void setType(String fileType) {
        Type = fileType;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String value){ bucket = value; }

    /**
     * Returns the text after the last separator, or "" for a null or empty path or when separator is
     * absent. For example, "docs/a.pdf" gives "a.pdf" with '/' and "pdf" with '.'.
     */
    public static String getInfoFromFilepath(String filepath,char separator){
        if(filepath==null || filepath.isEmpty())
            return "";
        int pos = filepath.lastIndexOf(separator);
        if(pos!=-1){
            return filepath.substring(pos+1);
        }
        return "";
    }
}
