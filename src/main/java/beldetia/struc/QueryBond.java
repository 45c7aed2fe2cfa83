/*
 * Bond whose extra data is an optional query string, built through the MolBond constructor with 0
 * as its third argument. Property comparison, cloning and copying all carry the string along.
 * Because the field is transient, the private writeObject and readObject pair writes and reads it
 * after a version byte and a flag byte.
 */
package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class QueryBond extends MolBond {
    private transient String querystr = null;

    private static final long serialVersionUID = -5025485107616067648L;


    public QueryBond(MolAtom a1, MolAtom a2){
        this(a1, a2, null);
    }


    public QueryBond(MolAtom a1, MolAtom a2, String s){
        super(a1, a2, 0);
        querystr = s;
    }


    public QueryBond(QueryBond b){
        super(b);
        querystr = b.querystr;
    }


    public String getQuerystr(){
        return querystr;
    }


    /**
     * An empty string is stored as null, so it compares equal to a bond with no query string.
     */
    public void setQuerystr(String s){
        querystr = (s != null && s.length() != 0) ? s : null;
    }


    /**
     * Requires the other edge to be a QueryBond that passes the superclass check, then compares
     * the query strings, with two nulls counting as equal.
     */
    public boolean haveEqualProperties(CEdge e){
        if (!(e instanceof QueryBond && super.haveEqualProperties(e))){
            return false;
        }
        // the underlying models of the bonds are considered to be the same
        // if the querystrings are equal
        QueryBond b = (QueryBond)e;
        return (querystr == null && b.querystr == null) ||
        (querystr != null && b.querystr != null && querystr.equals(b.querystr));
    }


    /**
     * Copies only the query string onto a new bond between the given atoms.
     */
    public MolBond cloneBond(MolAtom a1, MolAtom a2){
        return new QueryBond(a1, a2, querystr);
    }


    public Object clone(){
        return new QueryBond(this);
    }


    private void writeObject(ObjectOutputStream oos) throws IOException {
        // version number, for possible future extension
        oos.writeByte(0x00);

        byte f = 0x00;
        // Bit 0x01 records whether a query string follows, so a null string writes no object to
        // the stream.
        f = (byte)(querystr != null ? (f | 0x01) : f);

        oos.writeByte(f);

        if ((f & 0x01) != 0){
            oos.writeObject(querystr);
        }
    }


    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException{
        int version = ois.readByte();
        // Versions above 0 are rejected; a flag without bit 0x01 leaves querystr null.
        if (version > 0x00){
            throw new IOException("Cannot deserialize QueryBond with future version (" + version + ")");
        }
        int f = ois.readByte();

        if ((f & 0x01) != 0){
            querystr = (String)ois.readObject();
        }
    }
}
