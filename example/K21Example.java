import android.app.Application;
import android.newland.NlManager;

import com.newland.k21controller.K21ControllerCmd;
import com.newland.k21controller.K21ControllerManager;
import com.newland.k21controller.K21DeviceCommand;
import com.newland.k21controller.K21DeviceResponse;
import com.newland.k21controller.util.Dump;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.concurrent.TimeUnit;

/**
 * How a POS app uses the library. Run under Robolectric with: mvn -B -ntp test -Dtest=K21Example
 */
@RunWith(RobolectricTestRunner.class)
public class K21Example {

	@Test
	public void run() throws Exception {
		// The host's part: on the terminal the system has "k21_service"; here the stand-in does.
		Application application = RuntimeEnvironment.getApplication();
		// The service must be registered before getInstance and connect, since the manager reaches
		// the K21 through this context.
		Shadows.shadowOf(application).setSystemService("k21_service", new NlManager(K21ControllerCmd.DEVICE_NORMAL));

		K21ControllerManager manager = K21ControllerManager.getInstance(application);
		manager.connect();
		System.out.println("connected: " + manager.isConnected());
		System.out.println("K21 status: " + manager.getK21Status());

		manager.beginTransactions(60, TimeUnit.SECONDS, () -> System.out.println("transaction timed out"));
		System.out.println("transaction begun");

		// The listener sees each intermediate packet, such as a CONTINUE one. The returned
		// response holds the final result and frame.
		K21DeviceResponse response = manager.sendCmd(new K21DeviceCommand(K21ControllerCmd.CMD_GET_LASTKEY),
				r -> System.out.println("packet: " + Dump.getHexDump(r.getResponse())));
		System.out.println("CMD_GET_LASTKEY: " + response.getInvokeResult() + " ["
				+ Dump.getHexDump(response.getResponse()) + "]");

		// The transaction is ended before close, and once closed the status reads DIS_CONNECTED.
		manager.endTransactions();
		System.out.println("transaction ended");
		manager.close();
		System.out.println("closed, K21 status: " + manager.getK21Status());
	}
}
