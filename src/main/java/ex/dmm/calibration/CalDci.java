/*
 * Calibrates the DUT's DC current function by driving the calibrator to zero, plus and minus a
 * level on each of five ranges, then solving for a positive gain, a negative gain and an offset
 * per range from averaged DUT readings. The constructor fills the static range map, and setup()
 * checks the calibrator, sizes the progress bar and switches the DUT to DC current. calibrate()
 * then runs findCalValues once per range, which collects the results in a constants array. Those
 * constants reach the DUT only through one apply call after the last range. cleanup() resets the
 * calibrator after calibration or verification, whether or not they throw.
 */
package ex.dmm.calibration;

import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.spec.Dmm;
import ex.spec.DmmConstants;
import ex.util.vxi11Instruments.Calibrator;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class CalDci extends CalFunction 
{
    // configuration parameters
    static final int averagedSamples = 10;
    /**
     * Zero discarded samples means every one of the averagedSamples readings counts toward each
     * average.
     */
    static final int discardedSamples = 0;
    /**
     * Static, so every CalDci instance shares this map and each constructor replaces it; it is
     * null until the first instance is built.
     */
    static Map<Dmm.VTEXDmmRangeEnum, Double> ranges = null;
        
    // other parameters
    public static String setupStr = 
            "Connect the output of the calibrator to the input of the DUT.\n" +
            "Disconnect all other test equipment.";
    
    /**
     * The same text and image serve both the calibration setup and the verification setup getters
     * below.
     */
    public static String setupImage = "images/dmm/only-calibrator.png";
    
    @Override
    public String getSetupStr(){return setupStr;}
    @Override
    public String getSetupImage(){return setupImage;}
    @Override   
    public String getVerifySetupStr(){return setupStr;}
    @Override
    public String getVerifySetupImage(){return setupImage;}

    
    // variables
    private CalConstantArray constants = CalConstantArray.dciConstants;
    /**
     * Stays null if the constructor is given null; setup() and verify() throw in that case, and
     * cleanup() skips the reset.
     */
    private Calibrator calibrator = null;
        
    public CalDci( Sfp sfpCalls, DebugLog debug,  Calibrator calibrator  )
    {
        super( sfpCalls, debug );
        
        // set external instruments like the calibrator 
        this.calibrator = calibrator;        

        // range -> calibration level
        ranges = new EnumMap<Dmm.VTEXDmmRangeEnum, Double>(Dmm.VTEXDmmRangeEnum.class);
        // EnumMap iterates in enum declaration order, so calibrate() visits the ranges in that
        // order, not in insertion order.
        ranges.put(Dmm.VTEXDmmRangeEnum.VTEXDmmDCCurrentRange1mA,  0.001 );
        ranges.put(Dmm.VTEXDmmRangeEnum.VTEXDmmDCCurrentRange10mA,  0.01 );
        ranges.put(Dmm.VTEXDmmRangeEnum.VTEXDmmDCCurrentRange100mA,  0.1 );
        ranges.put(Dmm.VTEXDmmRangeEnum.VTEXDmmDCCurrentRange1A,  1.0 );
        // The 3A range is calibrated at 2.0 A, while the other ranges use their nominal full-scale
        // value.
        ranges.put(Dmm.VTEXDmmRangeEnum.VTEXDmmDCCurrentRange3A,  2.0 );        
    }
    
    public static final String description = "DC Current";
    
    
    @Override
    public String describe()
    {
        return description;
    }

    public void setup() throws Exception
    {   
        // validate required instruments are present 
        if( calibrator == null )
            throw new Exception( "A calibrator must be specified" );
    
        // setLength is sized at ranges.size() * 6 because findCalValues calls increaseProgress six
        // times per range: 5 ranges give 30 steps.
        Client client = sfpCalls.getConnectedClient();
        int slot = sfpCalls.getSlot();
        
        // set the maximum length progress bar will display        
        setLength( ranges.size() * 6 );
        
        // this should be common to all calibrate routines
        // must be called in every setup() implementation after instruments
        // have been verified to be connected
        commonSetup( averagedSamples );
        
        // set up the SFP in the correct state for this function / option combo
        DmmCore.setFunction( client, slot, DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionDCCurrent );
    }

    /**
     * Takes three averaged readings on one range at 0, +calLevel and -calLevel, then only stores
     * the derived constants in the shared array. Each level ticks progress twice, once after the
     * calibrator is set and once after the average is taken.
     */
    public void findCalValues( Dmm.VTEXDmmRangeEnum range, double calLevel ) throws Exception
    {   
        debug.writeln( String.format( "Range %s", range.toString() ) );
        
        Client client = sfpCalls.getConnectedClient();
        int slot = sfpCalls.getSlot();
              
        // first set up the range
        DmmCore.setRange( client, slot, range );
        // Range and aperture are set again for every range, because each call may follow a
        // different range setting.
        DmmCore.setAperture( client, slot, 1.0 / 6.0 );

        double zeroLevel = 0.0;
        double posCalLevel = calLevel;
        double negCalLevel = -calLevel;
        
        double averagedReading;
        double measuredZeroLevel;
        double measuredPosLevel;
        double measuredNegLevel;
        
        double gainPos;
        double gainNeg;
        double offset;
        
        // measure offset        
        calibrator.setDCI( zeroLevel );
        increaseProgress();        
        // Each level needs its own initiate before the averaged readings are collected, with 0
        // samples discarded and 10 averaged.
        DmmCore.initiate( client, slot );
        averagedReading = getAveragedReadingsCalculated( discardedSamples, averagedSamples );
        debug.writeln( String.format( "DUT reading: %.12e", averagedReading ) );
        measuredZeroLevel = averagedReading;
        increaseProgress();        
        
        // measure positive level        
        calibrator.setDCI( posCalLevel );        
        increaseProgress();   
        DmmCore.initiate( client, slot );
        averagedReading = getAveragedReadingsCalculated( discardedSamples, averagedSamples );
        debug.writeln( String.format( "DUT reading: %.12e", averagedReading ) );
        measuredPosLevel = averagedReading;
        increaseProgress();   

        // measure negative level        
        calibrator.setDCI( negCalLevel );   
        increaseProgress();   
        DmmCore.initiate( client, slot );
        averagedReading = getAveragedReadingsCalculated( discardedSamples, averagedSamples );
        debug.writeln( String.format( "DUT reading: %.12e", averagedReading ) );
        measuredNegLevel = averagedReading;
        increaseProgress();   
                  
        
        // solve for parameters 
        gainPos = ( posCalLevel - zeroLevel ) / ( measuredPosLevel - measuredZeroLevel );
        // Both gains divide a nominal step by the measured step from the zero reading, so any DUT
        // offset cancels out. For example, on 1mA with readings 0.000002, 0.001002 and -0.000998,
        // both gains are 0.001/0.001 = 1.0 and offset = 0 - 1.0*0.000002 = -0.000002. The offset
        // uses gainPos only. A step reading equal to the zero reading yields an infinite or NaN
        // gain in double arithmetic.
        gainNeg = ( negCalLevel - zeroLevel ) / ( measuredNegLevel - measuredZeroLevel );
        offset = zeroLevel - gainPos * measuredZeroLevel;
        
        // store the values
        debug.writeln( String.format( "gainPos %.12e, gainNeg %.12e, offset %.12e", 
                gainPos, gainNeg, offset ) );
        
        // Values are narrowed to float and keyed by function, option None, item and the range's
        // numeric value, so each range overwrites only its own three entries.
        constants.set( 
                DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
                DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
                DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
                range.doubleValue(),
                (float)gainPos );
        
        constants.set( 
                DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
                DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
                DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
                range.doubleValue(),
                (float)gainNeg );
        
        constants.set( 
                DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
                DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
                DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
                range.doubleValue(),
                (float)offset );                        
    }
    
    
    @Override
	public void calibrate() throws Exception
    {
        // setup() sits outside the try, so a missing calibrator throws before cleanup() could run.
        setup();
        
        try
        {
            // A throw from any range leaves apply unreached, so no partial constants are written
            // to the DUT.
            for( Dmm.VTEXDmmRangeEnum range : ranges.keySet() )
            {
                double calLevel = ranges.get( range );
                findCalValues(  range, calLevel );
            }
            
            // Reached only after every range has succeeded. The calibrator goes to standby before
            // the constants are written to the DUT.
            calibrator.standby();
            constants.apply( sfpCalls );
        }
        finally
        {
            // cleanup resets the calibrator also when a range fails
            cleanup();    
        }
    }

    /**
     * Called from the finally blocks of calibrate() and verify(); the null check covers a
     * constructor given no calibrator.
     */
    @Override
    public void cleanup() throws Exception
    {
        // reset the instruments to some default state
        if( calibrator != null )
            calibrator.reset();
    }    

    @Override
    public List<VerificationTestCase> getDefaultTests()
	{
        try 
        {
            // On an IOException this warns through sfpCalls and returns null instead of a list, so
            // callers must handle null.
            return VerificationTestCase.loadDefaults( "DCI" );
        } 
        catch (IOException e) 
        {
            sfpCalls.statusWarning( e.getMessage() );
            return null;
        }
	}

    @Override
    public VerificationTestCase[] verify() throws Exception
    {
        // validate required instruments are present 
        if ( calibrator == null )
            throw new Exception( "A calibrator must be specified" );
        
        // No external DMM is passed here, and test() gets false where the DC voltage verification
        // passes true.
        VerificationTester tester = new VerificationTester( sfpCalls, calibrator, null, debug );
        List<VerificationTestCase> tests = getTests();
        setLength( tests.size() );

        // run through each test and record the result
        try
        {
            for( VerificationTestCase vtc : tests )
            { 
                tester.test( vtc, false );
                increaseProgress();
            }
        }
        finally
        {
            // clean up, also when a test fails
            cleanup();  
        }
        // The array holds the same test case objects, in list order, that tester.test was given.
        return tests.toArray( new VerificationTestCase[tests.size()] );
    }
    
    @Override
    public String[][] report()
    {
        // Reports from the shared dciConstants array, so it shows whatever the last calibration
        // stored there.
        return constants.reportCells(true);
    }

    
    @Override
    public CalConstantArray getConstants()
    {
        // Returns CalConstantArray.dciConstants itself, the one object every CalDci instance
        // refers to.
        return constants;
    }
}
