import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Build step: packs every folder under the source folder into "folder.z1" in the output folder, in
 * the form that ResourceArchive reads: a 4-byte header holding ten times the block length, then the
 * block (entry count, then name, length and bytes of each entry).
 */
public class Pack {
    public static void main(String[] args) throws Exception {
        File[] folders = new File(args[0]).listFiles(File::isDirectory);
        Arrays.sort(folders);
        for (File folder : folders) {
            File[] files = folder.listFiles(File::isFile);
            Arrays.sort(files);
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(block);
            out.writeInt(files.length);
            for (File file : files) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                out.writeUTF(file.getName());
                out.writeInt(bytes.length);
                out.write(bytes);
            }
            File target = new File(args[1], folder.getName() + ".z1");
            target.getParentFile().mkdirs();
            try (DataOutputStream archive = new DataOutputStream(new FileOutputStream(target))) {
                archive.writeInt(block.size() * 10);
                block.writeTo(archive);
            }
        }
    }
}
