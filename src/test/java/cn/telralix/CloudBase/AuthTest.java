/*
 * Runs every Auth block once with an environment ID and token set. Each call must end in exactly
 * one RequestFailed event carrying its operation name, code 999 and the platform notice. Several
 * blocks share an operation name: both sign-up blocks report "SignUp", and RefreshAccessToken
 * reports "RefreshToken".
 */
package cn.telralix.CloudBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The app here is not built on the platform, so every Auth call stops at the purchase check. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
  @Test
  public void everyCallEndsAtThePlatformNoticeWithoutARequest() throws Exception {
    RecordingForm form = RecordingForm.create();
    CloudBaseAuth auth = new CloudBaseAuth(form);
    auth.EnvironmentId(RecordingForm.ENV_ID);
    auth.AccessToken(RecordingForm.TOKEN);
    // The casts give each lambda or method reference the target type it needs inside an Object[][]
    // initializer.
    Object[][] calls = {
        {"SignUp", (Runnable) () -> auth.SignUpWithEmail("a@example.com", "token", "user", "password1")},
        {"SignUp", (Runnable) () -> auth.SignUpWithPhone("+86 13000000000", "token", "", "")},
        {"SignIn", (Runnable) () -> auth.SignInWithPassword("user", "password1")},
        {"SignIn", (Runnable) () -> auth.SignInWithVerification("token")},
        {"RefreshToken", (Runnable) auth::RefreshAccessToken},
        {"GetCaptchaData", (Runnable) auth::GetCaptchaData},
        {"VerifyCaptchaData", (Runnable) () -> auth.VerifyCaptchaData("captcha", "abcd")},
        {"SendVerificationCode", (Runnable) () -> auth.SendVerificationCode("a@example.com", "", "")},
        {"VerifyVerificationCode", (Runnable) () -> auth.VerifyVerificationCode("id", "123456")},
        {"SignInAnonymously", (Runnable) auth::SignInAnonymously},
        {"ResetPassword", (Runnable) () -> auth.ResetPassword("a@example.com", "", "password2", "token")},
        {"GetCurrentUser", (Runnable) auth::GetCurrentUser},
        {"SignOut", (Runnable) auth::SignOut},
        {"UpdatePassword", (Runnable) () -> auth.UpdatePassword("password1", "password2")},
        {"UpdateUserInfo", (Runnable) () -> auth.UpdateUserInfo("nick", "", "")},
        {"DeleteAccount", (Runnable) auth::DeleteAccount},
        {"ValidateToken", (Runnable) auth::ValidateToken},
    };
    for (Object[] call : calls) {
      ((Runnable) call[1]).run();
      // Reading the event right after each call means an extra or missing event shows up as a
      // wrong name or a timeout.
      Object[] failed = form.next("RequestFailed");
      assertEquals(call[0], failed[0]);
      assertEquals(999, failed[1]);
      assertTrue(((String) failed[2]).contains("https://www.platform.example"));
    }
    // idle() runs pending posts first, so a late second event from any call would still be caught
    // here.
    assertTrue(form.idle());
    // Like ConfigTest.sent, this treats any CloudBase log line containing "URL" as a sign that a
    // request was sent.
    assertTrue(ShadowLog.getLogsForTag("CloudBase").stream().noneMatch(log -> log.msg.contains("URL")));
  }
}
