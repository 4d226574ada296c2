/*
 * Runs every CloudBase component once against one environment, the way a compiled App Inventor
 * screen would. onCreate configures the components and fires the first block of five chains.
 * dispatchEvent answers each success event with that chain's next block: an insert leads to a
 * query, and an upload leads to a URL and then a download. Every event that starts no further
 * block adds one to the finished counter. So each chain adds exactly one, whether it ends in
 * success or in RequestFailed.
 */
package cn.telralix.CloudBase.example;

import android.os.Bundle;

import cn.telralix.CloudBase.CloudBaseAuth;
import cn.telralix.CloudBase.CloudBaseFunction;
import cn.telralix.CloudBase.CloudBaseMySQL;
import cn.telralix.CloudBase.CloudBaseNoSQL;
import cn.telralix.CloudBase.CloudBasePgSQL;
import cn.telralix.CloudBase.CloudBaseStorage;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Form;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An App Inventor screen as a compiled one would be: it creates the six components, sets their
 * designer properties, calls blocks when it starts, and handles each event like a block, printing it.
 */
public class ExampleScreen extends Form {
  static final String ENV_ID = "demo-env";
  static final String TOKEN = "demo-token";

  private CloudBaseMySQL mysql;
  private CloudBasePgSQL pgsql;
  private CloudBaseNoSQL nosql;
  private CloudBaseStorage storage;
  private File download;
  /**
   * Counts chain-ending events; finished() compares it with six, one per chain.
   */
  private int finished;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    CloudBaseAuth auth = new CloudBaseAuth(this);
    auth.EnvironmentId(ENV_ID);
    auth.AccessToken(TOKEN);
    auth.Region("domestic");
    mysql = new CloudBaseMySQL(this);
    // Only the MySQL component is linked to Auth, so the loop below leaves it out. It gets its
    // environment ID and token through the link, since the Auth's non-empty values take
    // precedence.
    mysql.CloudBaseAuth(auth);
    pgsql = new CloudBasePgSQL(this);
    nosql = new CloudBaseNoSQL(this);
    storage = new CloudBaseStorage(this);
    CloudBaseFunction function = new CloudBaseFunction(this);
    for (var component : Arrays.asList(pgsql, nosql, storage, function)) {
      component.EnvironmentId(ENV_ID);
      component.AccessToken(TOKEN);
      component.Region("domestic");
    }

    auth.SignInWithPassword("demo", "demo-password");
    mysql.Insert("items", "{\"name\":\"example\",\"age\":7}");
    // Both SQL components accept a single object or an array; the example uses each form once.
    pgsql.Insert("items", "[{\"name\":\"example\",\"age\":8}]");
    // Its InsertSuccess falls into the third branch below, because it comes from neither SQL
    // component.
    nosql.InsertDocs("notes", "{\"text\":\"你好\"}");
    File upload = new File(getFilesDir(), "hello.txt");
    download = new File(getFilesDir(), "hello-copy.txt");
    // The file has to exist before UploadFile reads it from its path. A write failure stops
    // onCreate instead of uploading a missing file.
    try (FileOutputStream out = new FileOutputStream(upload)) {
      out.write("Hello, CloudBase".getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    storage.UploadFile("example/hello.txt", upload.getPath());
    function.CallFunction("sum", "{\"a\":1,\"b\":2}");
  }

  @Override
  public boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
    System.out.println(component.getClass().getSimpleName() + "." + eventName + " " + Arrays.toString(args));
    // Three components raise InsertSuccess, so the sender's identity picks the query. Any other
    // sender must be nosql.
    if (eventName.equals("InsertSuccess") && component == mysql) {
      // The arguments are table, filter, columns, order, limit 1 and offset 0, so only the newest
      // matching row comes back.
      mysql.Query("items", "name=eq.example", "name,age", "id.desc", 1, 0);
    } else if (eventName.equals("InsertSuccess") && component == pgsql) {
      pgsql.Query("items", "name=eq.example", "name,age", "id.desc", 1, 0);
    } else if (eventName.equals("InsertSuccess")) {
      nosql.QueryDocs("notes", "{\"text\":\"你好\"}");
    } else if (eventName.equals("UploadSuccess")) {
      storage.GetFileUrl("example/hello.txt");
    } else if (eventName.equals("GetUrlSuccess")) {
      storage.DownloadFile("example/hello.txt", download.getPath());
    } else {
      finished++;
    }
    return true;
  }

  /** Whether the last events have come: Auth's notice, three queries, the download and the function. */
  boolean finished() {
    return finished == 6;
  }
}
