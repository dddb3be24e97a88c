/*
 * Calibrates the DUT's DC voltage function with the external probe both on and off, on each of
 * five ranges. The calibrator drives zero and plus and minus a level, and the external DMM's
 * reading at each level is the reference instead of the nominal level. setup() checks both
 * instruments, resets and configures the external DMM, sizes the progress bar and switches the DUT
 * to DC volts. calibrate() loops options outermost and ranges innermost through findCalValues,
 * which fills the shared dcvConstants array. That array is applied to the DUT once, only after
 * every combination succeeds. cleanup() resets both instruments afterwards even on failure.
 */
package ex.dmm.calibration;

import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.spec.Dmm;
import ex.spec.DmmConstants;
import ex.util.vxi11Instruments.Calibrator;
import ex.util.vxi11Instruments.SlaveDMM;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class CalDcv extends CalFunction 
{
    // configuration parameters
    static final int averagedSamples = 10;
    static final int discardedSamples = 0;
    /**
     * Static like ranges, and rebuilt by each constructor; it maps the probe setting sent to the
     * DUT to the option key the constants are stored under.
     */
    static Map<DmmConstants.VTEXDmmFunctionOptionEnum, DmmConstants.VTEXDmmCalibrationFunctionOptionEnum> options = null;
    static Map<Dmm.VTEXDmmRangeEnum, Double> ranges = null;
        
    // other parameters
    public static String setupStr = 
            "Connect the output of the calibrator to the input of the DUT and the input of the external DMM.\n" +
            "Disconnect all other test equipment.";
    
    public static String setupImage = "images/dmm/calibrator-dmm.png";
    
    @Override
    public String getSetupStr(){return setupStr;}
    @Override
    public String getSetupImage(){return setupImage;}
    @Override   
    public String getVerifySetupStr(){return setupStr;}
    @Override
    public String getVerifySetupImage(){return setupImage;}

    
    // variables
    private CalConstantArray constants = CalConstantArray.dcvConstants;
    private Calibrator calibrator = null;
    /**
     * Required by both setup() and verify(); cleanup() resets it only when it is not null.
     */
    private SlaveDMM dmm = null;
        
    public CalDcv( Sfp sfpCalls, DebugLog debug,  Calibrator calibrator, SlaveDMM dmm )
    {
        super( sfpCalls, debug );
        
        // set external instruments like the calibrator or slave dmm
        this.calibrator = calibrator;
        this.dmm = dmm;
        
        // map public dmm options to private cal options
        options = new EnumMap<DmmConstants.VTEXDmmFunctionOptionEnum, DmmConstants.VTEXDmmCalibrationFunctionOptionEnum>(DmmConstants.VTEXDmmFunctionOptionEnum.class);
        // Two entries, so calibrate() runs every range twice, once per probe setting, in enum
        // declaration order.
        options.put(DmmConstants.VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionDCExtProbeOn,  DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe );
        options.put(DmmConstants.VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionDCExtProbeOff, DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe );
        
        // range -> calibration level
        ranges = new EnumMap<Dmm.VTEXDmmRangeEnum, Double>(Dmm.VTEXDmmRangeEnum.class);
        ranges.put(Dmm.VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100mV,  0.1 );
        ranges.put(Dmm.VTEXDmmRangeEnum.VTEXDmmDCVoltsRange1V,     1.0 );
        ranges.put(Dmm.VTEXDmmRangeEnum.VTEXDmmDCVoltsRange10V,    10.0 );
        ranges.put(Dmm.VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100V,   100.0 );
        // The 300V range is calibrated at 119.0 V rather than at its nominal value.
        ranges.put(Dmm.VTEXDmmRangeEnum.VTEXDmmDCVoltsRange300V,   119.0 );
    }
    
    public static final String description = "DC Voltage";
    
    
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
        // Progress length is ranges.size() * options.size() * 6, so 5 ranges and 2 options give 60
        // steps, matching six increaseProgress calls per findCalValues.
        if( dmm == null )
            throw new Exception( "An external DMM must be specified" );
        
        // set the maximum length progress bar will display        
        setLength( ranges.size() * options.size() * 6 );

        // reset and configure the external dmm
        dmm.reset();
        // Resetting first puts the external DMM in a known state before it is set to DC volts with
        // the arguments 200 and 1.
        dmm.setup( SlaveDMM.DMMFunction.DmmFunctionDcv, 200, 1 );
        
        // this should be common to all calibrate routines
        // must be called in every setup() implementation after instruments
        // have been verified to be connected
        commonSetup( averagedSamples );
        
        // set up the SFP in the correct state for this function / option combo
        DmmCore.setFunction( sfpCalls.getConnectedClient(), sfpCalls.getSlot(), DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts );
    }
    

    /**
     * Sets the probe option before the range for every call, because the option-outer loop changes
     * the option only between blocks of ranges. option drives the DUT, and calOption only keys the
     * stored constants.
     */
    public void findCalValues( DmmConstants.VTEXDmmFunctionOptionEnum option, DmmConstants.VTEXDmmCalibrationFunctionOptionEnum calOption, Dmm.VTEXDmmRangeEnum range, double calLevel ) throws Exception
    {   
        debug.writeln( String.format( "Option %s, Range %s", option.toString(), range.toString() ) );
        
        Client client = sfpCalls.getConnectedClient();
        int slot = sfpCalls.getSlot();
        
        // always reset the function option
        DmmCore.setFunctionOption( client, slot, option );

        // first set up the range
        DmmCore.setRange( client, slot, range );
        // Range and aperture are set on each call, because consecutive calls may use different
        // ranges and options.
        DmmCore.setAperture( client, slot, 1.0 / 6.0 );

        double zeroLevel = 0.0;
        double posCalLevel = calLevel;
        double negCalLevel = -calLevel;
        
        double averagedReading;
        double averagedZeroReading;
        double averagedPosReading;
        double averagedNegReading;
        double measuredZeroLevel;
        double measuredPosLevel;
        double measuredNegLevel;
        double dmmReading;
        
        double gainPos;
        double gainNeg;
        double offset;
        
        // measure offset
        calibrator.setDCV( zeroLevel );
        increaseProgress();        
        DmmCore.initiate( client, slot );
        // The external DMM gives a single reading per level, taken after initiate and before the
        // DUT's 10-sample average. The measured* variables hold DMM readings, and the averaged*
        // variables hold DUT readings.
        dmmReading = dmm.read();
        debug.writeln( String.format( "DMM reading: %.12e", dmmReading ) );     
        averagedReading = getAveragedReadingsCalculated( discardedSamples, averagedSamples );
        debug.writeln( String.format( "DUT reading: %.12e", averagedReading ) );
        measuredZeroLevel = dmmReading;
        averagedZeroReading = averagedReading;
        increaseProgress();        
        
        // measure positive level        
        calibrator.setDCV( posCalLevel );        
        increaseProgress();   
        DmmCore.initiate( client, slot );
        dmmReading = dmm.read();
        debug.writeln( String.format( "DMM reading: %.12e", dmmReading ) );
        averagedReading = getAveragedReadingsCalculated( discardedSamples, averagedSamples );
        debug.writeln( String.format( "DUT reading: %.12e", averagedReading ) );
        measuredPosLevel = dmmReading;
        averagedPosReading = averagedReading;
        increaseProgress();   

        // measure negative level        
        calibrator.setDCV( negCalLevel );   
        increaseProgress();   
        DmmCore.initiate( client, slot );
        dmmReading = dmm.read();
        debug.writeln( String.format( "DMM reading: %.12e", dmmReading ) );
        averagedReading = getAveragedReadingsCalculated( discardedSamples, averagedSamples );
        debug.writeln( String.format( "DUT reading: %.12e", averagedReading ) );
        measuredNegLevel = dmmReading;
        averagedNegReading = averagedReading;
        increaseProgress();   
                  
        
        // solve for parameters, using the external dmm readings as reference
        gainPos = ( measuredPosLevel - measuredZeroLevel ) / ( averagedPosReading - averagedZeroReading );
        // Gain is the DMM step over the DUT step from zero. For example, on 10V with DMM readings
        // 0, 10.0 and -10.0 and DUT averages 0.001, 9.991 and -9.989, both gains are 10/9.990 ≈
        // 1.001001. offset is ≈ -0.001001. Unlike DC current, the offset targets 0 and ignores the
        // DMM's own zero reading, and only gainPos scales it.
        gainNeg = ( measuredNegLevel - measuredZeroLevel ) / ( averagedNegReading - averagedZeroReading );
        offset = -( gainPos * averagedZeroReading );
        
        
        // store the values
        debug.writeln( String.format( "gainPos %.12e, gainNeg %.12e, offset %.12e", 
                gainPos, gainNeg, offset ) );
        
        // Keying by calOption keeps the probe-on and probe-off constants for the same range in
        // separate entries.
        constants.set( 
                DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
                calOption,
                DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
                range.doubleValue(),
                (float)gainPos );
        
        constants.set( 
                DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
                calOption,
                DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
                range.doubleValue(),
                (float)gainNeg );
        
        constants.set( 
                DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
                calOption,
                DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
                range.doubleValue(),
                (float)offset );                        
    }
    
    @Override
	public void calibrate() throws Exception
    {
        // setup() runs before the try, so a missing instrument throws without cleanup() resetting
        // anything.
        setup();
        
        try
        {
            for( DmmConstants.VTEXDmmFunctionOptionEnum option : options.keySet() )
            {
                DmmConstants.VTEXDmmCalibrationFunctionOptionEnum calOption = options.get( option );
                
                // The ranges map is iterated afresh for each option, giving the same range order
                // both times.
                for( Dmm.VTEXDmmRangeEnum range : ranges.keySet() )
                {
                    double calLevel = ranges.get( range );
                    findCalValues( option, calOption, range, calLevel );
                }
            }
            
            // Reached only after every option and range has succeeded. Unlike DC current, the
            // calibrator is not put in standby first.
            constants.apply( sfpCalls );
        }
        finally
        {
            // cleanup resets both instruments, also when a range fails
            cleanup();    
        }
    }

    /**
     * Resets the calibrator first; if that reset throws, the external DMM reset is not reached.
     */
    @Override
    public void cleanup() throws Exception
    {
        // reset the instruments to some default state
        if( calibrator != null )
            calibrator.reset();
        if( dmm != null )
            dmm.reset();
    }    
    
    @Override
    public List<VerificationTestCase> getDefaultTests()
	{
        try 
        {
            // On an IOException this warns and returns null instead of a list.
            return VerificationTestCase.loadDefaults( "DCV" );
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
        if ( dmm == null )
            throw new Exception( "An external dmm must be specified" );

        // Unlike DC current, the tester receives the external DMM, and test() is called with true.
        VerificationTester tester = new VerificationTester( sfpCalls, calibrator, dmm, debug );
        List<VerificationTestCase> tests = getTests();
        setLength( tests.size() );

        // run through each test and record the result
        try
        {
            for( VerificationTestCase vtc : tests )
            { 
                tester.test( vtc, true );
                increaseProgress();
            }
        }
        finally
        {
            // clean up, also when a test fails
            cleanup();  
        }
        // Returns the same test case objects in list order after each has passed through
        // tester.test.
        return tests.toArray( new VerificationTestCase[tests.size()] );
    }
    
    @Override
    public String[][] report()
    {
        return constants.reportCells(true);
    }

    
    @Override
    public CalConstantArray getConstants()
    {
        // Returns CalConstantArray.dcvConstants, which every CalDcv instance shares, so reports
        // and callers see the last stored values.
        return constants;
    }
    
}
