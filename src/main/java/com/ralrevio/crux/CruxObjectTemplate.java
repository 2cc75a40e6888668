package com.ralrevio.crux;

@SuppressWarnings( "javadoc" )
public class CruxObjectTemplate extends CruxObject
{
    private static final String TAG = "CruxObjectTemplate";

    /**
     * The native object is created here and released only through finalize.
     */
    public  CruxObjectTemplate() {
        this.initCppObj( create_cpp_obj() );
    }


    @java.lang.Override
    protected void onDestroyCppObj(long cppObj) {
        this.destroy_cpp_obj( cppObj );
    }


    // java simple types
    // boolean = bool
    // byte    = signed char = i8
    // char    = unsigned short = uint_16  ( it is a 16 bit character word, 8 bit char[char; uint_8] are very old )
    // short   = int_16
    // int     = int_32
    // long    = int_64
    // float   = float_32
    // double  = double_64

    private native long create_cpp_obj();
    /**
     * Receives the handle returned by create_cpp_obj, passed in from onDestroyCppObj.
     */
    private native void destroy_cpp_obj(long cppObj);


    @java.lang.Override
    protected String TAG() {
        return this.TAG;
    }
}
