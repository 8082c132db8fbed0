import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import personal.sakaki.io.ObexServerConnection;

/**
 * Output stream that writes received BODY data to a file.
 * The file is opened on the first write.
 */
class RequestReceiveOutputStream extends OutputStream {
    /**
     * Stays null until the first write that carries data, so an empty body never creates a file.
     */
    FileOutputStream fos;
    String filename;
    ObexServerConnection os;
    boolean fVerbose;
    boolean fName;
    String strPath;

    /**
     * Provides constructor.
     *
     * @param filename file name
     * @param os       server side connection object
     * @param fVerbose verbose mode flag
     * @param fName    file name enabled flag
     * @param strPath  path
     */
    RequestReceiveOutputStream(
            String filename,
            ObexServerConnection os,
            boolean fVerbose,
            boolean fName,
            String strPath) {
        this.filename = filename;
        this.os = os;
        this.fVerbose = fVerbose;
        this.fName = fName;
        this.strPath = strPath;

    }

    /**
     * Picks the file name and opens the file. With fName set, a non-null NAME header replaces the
     * constructor's name; a null one keeps it.
     */
    void fileOpen() throws IOException {
        if (fVerbose) {
            System.out.println("ファイルへBODYヘッダの内容の書き込みを開始します。");
            System.out.println("オペレーションは 0x" + Integer.toHexString(os.getOperation()) + " です。");
        }
        String name = os.getName();
        if (fVerbose)
            System.out.println("NAMEヘッダにより“" + name + "”が渡されました。");
        if (fName) filename = name != null ? name : filename;
        else if (fVerbose) System.out.println("指定によりNAMEヘッダを無視しました。");
        StringBuffer sb = new StringBuffer();
        if (strPath != null) {
            sb.append(strPath);
            //ファイル名の区切り。
            if (!strPath.endsWith(File.separator)) sb.append(File.separator);
        }
        sb.append(filename);
        String strFile = sb.toString();
        if (fVerbose)
            System.out.println("ファイル名は“" + strFile + "”です。");
        // Only the NAME header is checked, since it comes from the peer. A name such as "../x"
        // that resolves outside strPath is refused before any file is created. With no strPath,
        // the working directory is the limit.
        if (fName && !isInside(new File(strPath != null ? strPath : ""), new File(strFile)))
            throw new IOException("ファイル名“" + filename + "”は保存先フォルダの外を指しています。");
        fos = new FileOutputStream(strFile);
        if (fVerbose)
            System.out.println("書き込みを開始しました。");
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before comparing. The added separator
     * stops "/data2" from counting as inside "/data".
     */
    private static boolean isInside(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) basePath += File.separator;
        return targetPath.startsWith(basePath);
    }

    /**
     * Writes a byte array.
     *
     * @param b writing byte-array
     */
    public void write(byte[] b) throws IOException {
        // Returning before fileOpen means a zero-length array opens no file.
        if (b.length == 0) return;
        if (fos == null) fileOpen();
        fos.write(b);
    }

    /**
     * Write a one byte.
     *
     * @param b writing byte
     */
    public void write(int b) throws IOException {
        if (fos == null) fileOpen();
        fos.write(b);
    }

    /**
     * Close outputstream.
     */
    public void close() throws IOException {
        // Nothing was written, so no file was opened and there is nothing to close.
        if (fos == null) return;
        fos.close();
        if (fVerbose)
            System.out.println("ファイルへの書き込みを終了しました。");
    }
}
