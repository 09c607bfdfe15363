/*
 * Thread that binds a UDP socket on port 5200 at the badge's configured address and receives
 * datagrams into one 400-byte buffer. On any failure it closes the socket, logs the error and
 * requests an error shutdown.
 */
package ab;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioReader extends Thread {
	private static final Logger log = LoggerFactory.getLogger(AudioReader.class);

	static final int iAudioRxPort = 5200;
	static final int nMaxAudioStream = 400;

	Badge b;

	public AudioReader(Badge b) {
		this.b = b;
	}

	@Override
	public void run() {

		byte[] byRx = null;
		DatagramSocket soRx = null;
		DatagramPacket dpRx = null;

		try {
			soRx = new DatagramSocket(iAudioRxPort, b.getBadgeConfig().getInetAddr());
			byRx = new byte[nMaxAudioStream];

			while (true) {
				// A new packet on each pass resets the receive length to the whole buffer; the
				// received bytes are never examined.
				dpRx = new DatagramPacket(byRx, nMaxAudioStream);
				soRx.receive(dpRx);
			}
		} catch (Exception e) {
			if (soRx != null) {
				soRx.close();
			}
			
			log.error("AudioReader error", e);
			ShutdownManager.shutdown(ShutdownManager.SHUTDOWN_CODE.ERROR);
		}
	}
}
