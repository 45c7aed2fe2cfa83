/*
 * Gathers RMember objects in an untyped list, read back by index with a cast, plus occurence,
 * restH and dependency settings.
 */
package beldetia.sss.search;

import java.util.ArrayList;

public class RGroup{

    public ArrayList members = new ArrayList();

    public String occurence = ">0";

    public boolean restH = false;

    public int dependency = 0;


    public void addMember(RMember member){
        members.add(member);
    }

    public RMember getMember(int index){
        return (RMember)members.get(index);
    }
}
