package cn.telralix.CloudBase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
  private static CloudBaseStorage storage(RecordingForm form) {
    CloudBaseStorage storage = new CloudBaseStorage(form);
    storage.EnvironmentId(RecordingForm.ENV_ID);
    storage.AccessToken(RecordingForm.TOKEN);
    return storage;
  }

  @Test
  public void fileIsUploadedLinkedDownloadedAndDeleted() throws Exception {
    RecordingForm form = RecordingForm.create();
    CloudBaseStorage storage = storage(form);
    byte[] bytes = "云存储 test".getBytes(StandardCharsets.UTF_8);
    File local = new File(form.getFilesDir(), "upload.txt");
    Files.write(local.toPath(), bytes);
    String cloudPath = "docs/" + UUID.randomUUID() + "/报告 1.txt";

    storage.UploadFile(cloudPath, local.getPath());
    Object[] uploaded = form.next("UploadSuccess");
    assertEquals(200, uploaded[0]);
    // Kept so the file can still be addressed after its path is deleted.
    String cloudObjectId = new JSONObject((String) uploaded[1]).getString("cloudObjectId");
    storage.GetFileUrl(cloudPath);
    assertEquals(200, form.next("GetUrlSuccess")[0]);
    File copy = new File(form.getFilesDir(), "downloads/copy.txt");
    storage.DownloadFile(cloudPath, "file://" + copy.getPath());
    // Status, cloud path, local path as passed with its prefix, and the byte count as a long.
    assertArrayEquals(new Object[] {200, cloudPath, "file://" + copy.getPath(), (long) bytes.length},
        form.next("DownloadSuccess"));
    assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));

    storage.DeleteFile(cloudPath);
    assertEquals(200, form.next("DeleteFileSuccess")[0]);
    // After deletion, asking by object id fails, and the message names that id.
    storage.GetFileUrl(cloudObjectId);
    Object[] failed = form.next("RequestFailed");
    assertEquals("GetFileUrl", failed[0]);
    assertTrue(((String) failed[2]).contains(cloudObjectId));
  }

  @Test
  public void emptyFileIsRefused() throws Exception {
    RecordingForm form = RecordingForm.create();
    File empty = new File(form.getFilesDir(), "empty.txt");
    empty.createNewFile();
    storage(form).UploadFile("empty.txt", empty.getPath());
    // An empty file is refused under UploadFile with code -1.
    assertArrayEquals(new Object[] {"UploadFile", -1, "上传文件失败: 文件内容不能为空"}, form.next("RequestFailed"));
  }
}
