/*
 * Signals molecule-format data that cannot be parsed or handled. The cause-taking constructors
 * attach the cause through JavaLangUtil where possible.
 */
package beldetia.formats;

import beldetia.marvin.util.JavaLangUtil;

import java.io.IOException;

public class MolFormatException extends IOException {

    public MolFormatException(){}

    public MolFormatException(String s){super(s);}

    public MolFormatException(String s, Throwable cause){
        super(s);
        JavaLangUtil.setCauseIfPossible(this, cause);
    }

    /**
     * A null cause throws NullPointerException here.
     */
    public MolFormatException(Throwable cause){
        super(cause.getMessage());
        JavaLangUtil.setCauseIfPossible(this, cause);
    }

}
