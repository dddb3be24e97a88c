/*
 * Stand-in bench for the devices this machine lacks, started as one process: the instrument with
 * its DMM card (native protocol, port 7117), a switch card's REST API (HTTP, port 8080), the
 * Fluke 5700A calibrator (VXI-11, port 5700) and the external reference DMM (VXI-11, port 5701).
 * They share one source: the calibrator's present output.
 */
package bench;

public class Bench {
	public static final int INSTRUMENT_PORT = 7117;
	public static final int SWITCH_CARD_PORT = 8080;
	public static final int CALIBRATOR_PORT = 5700;
	public static final int DMM_PORT = 5701;
	
	private static Bench running = null;
	
	/** The calibrator's output: level in unit ("V", "A" or "OHM") at frequency, while operating. */
	public volatile double level = 0;
	public volatile String unit = "V";
	public volatile double frequency = 0;
	public volatile boolean operate = false;
	
	public DmmCardStub card;
	public SwitchCardStub switchCard;
	public CalibratorStub calibrator;
	public ExternalDmmStub dmm;
	
	/**
	 * What a DC meter of unit sees of the output: the level, or zero in standby, for another unit
	 * or for AC.
	 */
	public double dc(String meterUnit) {
		return (operate && meterUnit.equals(unit) && (0 == frequency)) ? level : 0;
	}
	
	/**
	 * Starts the bench once in this process and returns it.
	 */
	public static synchronized Bench start() throws Exception {
		if (null == running) {
			Bench bench = new Bench();
			bench.card = new DmmCardStub(bench, INSTRUMENT_PORT);
			bench.switchCard = new SwitchCardStub(SWITCH_CARD_PORT);
			bench.calibrator = new CalibratorStub(bench, CALIBRATOR_PORT);
			bench.dmm = new ExternalDmmStub(bench, DMM_PORT);
			running = bench;
		}
		return running;
	}
	
	public static void main(String[] args) throws Exception {
		start();
		System.out.printf("Bench running: instrument %d, switch card REST %d, calibrator %d, external DMM %d%n", 
						  INSTRUMENT_PORT, SWITCH_CARD_PORT, CALIBRATOR_PORT, DMM_PORT);
		Thread.currentThread().join();
	}
}
