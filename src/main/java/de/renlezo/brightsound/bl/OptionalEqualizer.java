/*
 * Looks up the platform Equalizer class once per process in a static initializer and, if it is
 * found, creates one Equalizer per wrapper through reflection. Each method resolves the matching
 * Equalizer method by name and parameter types on every call and invokes it on that instance.
 * Failures never reach the caller: they are stored in lastException, which callers can poll with
 * getLastException and reset with clearLastException. A failed construction clears the shared
 * static class reference, so isEqualizerSupported returns false for the rest of the process and
 * later wrappers skip reflection entirely.
 */
package de.renlezo.brightsound.bl;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import de.renlezo.brightsound.BuildConfig;
import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;
import de.renlezo.generalclasses.bl.EasyUtil;

/**
 * This class is a wrapper for the Equalizer class.
 * The Equalizer class is accessed via reflection, so if it is not available
 * on the device all methods of this wrapper simply do nothing
 *
 */
public class OptionalEqualizer {
    
    /**
     * Stays null when the class is missing or construction failed; every method checks it first
     * and returns its fallback value.
     */
    private Object equalizer = null;
    private Exception lastException = null;

    /**
     * Static and shared by all instances; only the static block and a failed constructor write it.
     */
    private static Class<?> equalizerClass;
    static {
        try {
            equalizerClass = Class.forName("android.media.audiofx.Equalizer");
        } catch (ClassNotFoundException e) {
            equalizerClass = null;
        }
    }
    
    /**
     * Constructor
     * @param priority
     * @param audioSession
     */
    public OptionalEqualizer(int priority, int audioSession){
        if (equalizerClass == null){
            //empty wrapper, the equalizer class is not available
        } else {
            try {
                Constructor<?> constructor = equalizerClass.getConstructor(int.class, int.class);
                equalizer = constructor.newInstance(priority, audioSession);
            } catch (Exception e){
                lastException = e;
                EasyAndroidLogger.error(new Exception("Could not create instance", e));
                // Because the field is static, this also makes every wrapper constructed later an
                // empty one, not just this instance.
                equalizerClass = null; //this will cause to do nothing to all other methods
            }
        }
    }
    
    /**
     * 
     * @return true if the equalizer class can be used. If this method returns false then all other methods will do nothing
     */
    public static boolean isEqualizerSupported(){
        return equalizerClass != null;
    }

    /**
     * Only records the error; unlike a construction failure, nothing is logged here.
     */
    private void handleException(Exception e){
        lastException = e;
    }
    
    /**
     * Method setEnabled
     * see Equalizer
     * @param enabled
     */
    public void setEnabled(boolean enabled){
        if (equalizer == null) return;
        try {
            Method method = equalizerClass.getMethod("setEnabled", boolean.class);
            method.invoke(equalizer, enabled);
        } catch (Exception e){
            handleException(e);
        }
    }
    
    /**
     * Method getNumberOfBands
     * see Equalizer
     */
    public short getNumberOfBands(){
        // Returns 0 when there is no equalizer but -1 when the call fails, so callers can tell the
        // two cases apart.
        if (equalizer == null) return 0;
        try {
            Method method = equalizerClass.getMethod("getNumberOfBands");
            // Method.invoke boxes the primitive short result into a Short, which the cast then
            // unboxes; an exception thrown inside Equalizer arrives here wrapped in
            // InvocationTargetException.
            return (Short) method.invoke(equalizer);
        } catch (Exception e){
            handleException(e);
            return -1;
        }
    }

    /**
     * Method getBandLevelRange
     * see Equalizer
     */
    public short[] getBandLevelRange(){
        // Null is returned both when no equalizer exists and when the call fails; only
        // getLastException tells them apart.
        if (equalizer == null) return null;
        try {
            Method method = equalizerClass.getMethod("getBandLevelRange");
            return (short[]) method.invoke(equalizer);
        } catch (Exception e){
            handleException(e);
            return null;
        }
    }
    
    /**
     * Method getCenterFreq
     * see Equalizer
     * @param band
     */
    public int getCenterFreq(short band){
        // Unlike getNumberOfBands, -1 here stands for both "no equalizer" and "call failed".
        if (equalizer == null) return -1;
        try {
            Method method = equalizerClass.getMethod("getCenterFreq", short.class);
            return (Integer) method.invoke(equalizer, band);
        } catch (Exception e){
            handleException(e);
            return -1;
        }
    }

    /**
     * Method getBandLevel
     * see Equalizer
     * @param band
     */
    public short getBandLevel(short band){
        if (equalizer == null) return -1;
        try {
            Method method = equalizerClass.getMethod("getBandLevel", short.class);
            return (Short) method.invoke(equalizer, band);
        } catch (Exception e){
            handleException(e);
            return -1;
        }
    }

    /**
     * Method setBandLevel
     * see Equalizer
     */
    public void setBandLevel(short band, short level){
        if (equalizer == null) return;
        try {
            Method method = equalizerClass.getMethod("setBandLevel", short.class, short.class);
            method.invoke(equalizer, band, level);
            // Logged only after the invoke returned without an exception, and only in debug
            // builds.
            if (BuildConfig.DEBUG) EasyAndroidLogger.debug("band level set (band = " + band + ", level = " + level);
        } catch (Exception e){
            if (BuildConfig.DEBUG) EasyAndroidLogger.debug("error: " + EasyUtil.toString(e));
            handleException(e);
        }
    }

    /**
     * Method release
     * see Equalizer
     */
    public void release(){
        // After release the instance still exists here, so later calls go through reflection and
        // any failure is stored in lastException.
        if (equalizer == null) return;
        try {
            Method method = equalizerClass.getMethod("release");
            method.invoke(equalizer);
        } catch (Exception e){
            handleException(e);
        }
    }

    /**
     * Method hasControl
     * see Equalizer
     */
    public boolean hasControl(){
        // False covers both "no equalizer" and "call failed".
        if (equalizer == null) return false;
        try {
            Method method = equalizerClass.getMethod("hasControl");
            return (Boolean) method.invoke(equalizer);
        } catch (Exception e){
            handleException(e);
            return false;
        }
    }

    /**
     * Method getLastException
     */
    public Exception getLastException(){return lastException;}
    
    /**
     * Method clearLastException
     */
    public void clearLastException(){lastException = null;}
    
}
