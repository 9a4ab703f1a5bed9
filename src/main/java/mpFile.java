import java.io.File;

class mpFile
{
    /**
     * Expects "source:dest". Returns 0 on success, -5 with no colon, -2 if source is not a
     * directory, -3 if dest exists, -4 if the rename fails.
     */
    static public int renameDir(String newname)
    {
        int ret_val = 0;	//Ok

        if (!newname.contains(":")) {
            return -5;
        }

        String[] params = newname.split(":");
        File src = new File(params[0]);

        // Source is not exists or it's not a directory
        if (!src.exists() || !src.isDirectory()) {
            return -2;
        }

        File dest = new File(params[1]);

        // Destination is exists, so it can't be renamed
        if (dest.exists()) {
            return -3;
        }

        if (!src.renameTo(dest)) {
            ret_val = -4;
        }

        return ret_val;
    }
}
