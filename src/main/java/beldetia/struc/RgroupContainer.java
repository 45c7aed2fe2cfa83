/*
 * Keeps R-groups in three parallel lists: rgroups (member graph lists), rlogic (logic words) and
 * rranges (range strings). Position i in all three always describes the same group, and addRgroup
 * keeps them in ascending order of group id, which is the low 15 bits of the logic word. Lookups
 * by id or by contained node scan the lists linearly. Whole-structure operations such as edge
 * changes, transforms, stereo flags and hydrogen handling are passed to every member graph in
 * turn, and removeNode also prunes members and groups left empty.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

class RgroupContainer {

    /**
     * Bits 0 to 14 of a logic word hold the group id, the only part getRgroupId and addRgroup
     * read.
     */
    public static final int RG_ID_MASK = 0x7fff;
    /**
     * The remaining layout: bit 15 is a flag, bits 16 to 30 hold a second 15-bit field (0x7fff
     * shifted left by 16), and bit 31 is a separate flag; this class reads none of them.
     */
    public static final int RG_ID2_FLAG = 0x8000;
    public static final int RG_ID2_OFF = 16;
    public static final int RG_ID2_MASK = 0x7fff << RG_ID2_OFF;
    public static final int RG_RESTH = 0x80000000;

    /**
     * Each element is a List of member graphs; only addRgroup, removeRgroup and clear resize it,
     * always together with rlogic and rranges.
     */
    transient ArrayList rgroups = new ArrayList();
    transient ArrayList rlogic = new ArrayList(); // Integer
    transient ArrayList rranges = new ArrayList(); // String

    public int getRgroupCount() {
        return rgroups.size();
    }

    public int getRgroupMemberCount(int index) {
        return ((Collection)rgroups.get(index)).size();
    }

    public MoleculeGraph getRgroupMember(int index, int memberIndex) {
        return (MoleculeGraph)((List)rgroups.get(index)).get(memberIndex);
    }

    public int getRgroupId(int index) {
        // Drops everything above bit 14, so a logic word of 0x8003 yields id 3.
        return ((Integer)rlogic.get(index)).intValue() & RG_ID_MASK;
    }

    public int findRgroupIndex(int rgid) {
        for (int i = 0, n = getRgroupCount(); i < n; ++i) {
            int r = getRgroupId(i);
            if (r == rgid) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Appends the member to the group with this id, or creates one holding the full logic word and
     * the default range ">0", inserted before the first larger id so order stays ascending. An
     * existing group keeps its stored logic word. The returned i is the group's index in each
     * case: the match, the insertion point, or the old count when the group was appended. With ids
     * 2 and 5 present, adding id 4 inserts and returns 1.
     */
    public int addRgroup(int logic, MoleculeGraph member) {
        List members = null;
        int rgid = (logic & RG_ID_MASK);
        int i;
        for (i = 0; i < getRgroupCount(); ++i) {
            int r = getRgroupId(i);
            if (r == rgid) {
                members = (List)rgroups.get(i);
                break;
            } else if (r > rgid) {
                rgroups.add(i, members = new ArrayList());
                rlogic.add(i, new Integer(logic));
                rranges.add(i, new String(">0"));
                break;
            }
        }
        if (members == null) {
            rgroups.add(members = new ArrayList());
            rlogic.add(new Integer(logic));
            rranges.add(new String(">0"));
        }
        members.add(member);
        return i;
    }

    /**
     * Removes the index from all three lists together to keep them aligned; later indices shift
     * down by one.
     */
    void removeRgroup(int index) {
        rgroups.remove(index);
        rlogic.remove(index);
        rranges.remove(index);
    }

    public int getRlogic(int index) {
        return ((Integer)rlogic.get(index)).intValue();
    }

    public void setRlogic(int index, int logic) {
        rlogic.set(index, new Integer(logic));
    }

    public String getRlogicRange(int index) {
        return (String)rranges.get(index);
    }

    /**
     * Stores the normalized string from checkRlogicRange; if validation throws, the old range
     * stays.
     */
    public void setRlogicRange(int index, String range)
        throws IllegalArgumentException {
        range = checkRlogicRange(index, range);
        rranges.set(index, range);
    }

    /**
     * Accepts comma-separated items built only from digits, '<', '>' and '-', and returns them
     * rejoined with single commas, so ",1,,>2," becomes "1,>2". An item may not begin or end with
     * '-', and after a leading '<' or '>' an integer of zero or more must follow, so ">0" passes
     * while ">" and ">-1" throw. Input with no items returns the empty string.
     */
    static String checkRlogicRange(int index, String range)
        throws IllegalArgumentException {
        boolean first = true;
        StringBuffer sbuf = new StringBuffer();
        StringTokenizer st = new StringTokenizer(range, ",");
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            if (s.length() == 0) {
                continue;
            }
            if (!first) {
                sbuf.append(',');
            }
            for (int i = 0; i < s.length(); ++i) {
                char c = s.charAt(i);
                if ("<>-0123456789".indexOf(c) < 0) {
                    throw new IllegalArgumentException(
                        "Bad occurence range \"" + range + "\"," +
                        " character \"" + String.valueOf(c) + "\" is not one of" +
                        " > < - 0 1 2 3 4 5 6 7 8 9 ,");
                }
            }
            if (s.startsWith("-") || s.endsWith("-")) {
                throw new IllegalArgumentException(
                    "Bad occurence range \"" + range + "\"," +
                    " \"-\" can only appear between" +
                    " two positive integers");

            }
            if (s.startsWith(">") || s.startsWith("<")) {
                int x = -1;
                try {
                    // A missing or malformed number makes parseInt throw, which falls into the
                    // same x < 0 rejection as a negative value.
                    x = Integer.parseInt(s.substring(1));
                } catch (NumberFormatException ex) {
                    x = -1;
                }
                if (x < 0) {
                    throw new IllegalArgumentException(
                        "Bad occurence range \"" + range + "\"," +
                        " positive integer expected" +
                        " after " + s.substring(0, 1));
                }
            }
            sbuf.append(s);
            first = false;
        }
        return sbuf.toString();
    }

    void clear() {
        rgroups.clear();
        rlogic.clear();
        rranges.clear();
    }

    public int rgroupIdOf(CNode node) {
        int i = rgroupIndexOf(node);
        return i >= 0 ? getRgroupId(i) : -1;
    }

    /**
     * Scans from the last group and last member backwards, so when several groups hold the node
     * the highest group index is returned; -1 if none does.
     */
    public int rgroupIndexOf(CNode node) {
        List groups = rgroups;
        for (int j = groups.size()-1; j >= 0; --j) {
            List members = (List)groups.get(j);
            for (int k = members.size()-1; k >= 0; --k) {
                CGraph m = (CGraph)members.get(k);
                if (m.contains(node)) {
                    return j;
                }
            }
        }
        return -1;
    }

    /**
     * Packs group index j into the upper 32 bits and member index k into the lower 32, so group 2,
     * member 5 gives 0x200000005. Both are non-negative, so a match never equals the -1 returned
     * when nothing is found. The outer loop body runs once, ending at the break, and null members
     * are skipped.
     */
    public long getRgroupMemberID(CNode node) {
        for (List groups = rgroups, members; groups != null; ) {
            for (int j = groups.size()-1; j >= 0; --j) {
                members = (List)groups.get(j);
                for (int k = members.size()-1; k >= 0; --k) {
                    CGraph m = (CGraph)members.get(k);
                    if (m != null && m.contains(node)) {
                        return (((long)j) << 32) | ((long)k);
                    }
                }
            }
            break;
        }
        return -1;
    }

    /**
     * Shifting right by 32 and casting to int recovers j, and getRgroupMemberIndex keeps the low
     * 32 bits for k: 0x200000005 gives 2 and 5, while -1 gives -1 for both.
     */
    static int getRgroupIndex(long id) {
        return id == -1 ? -1 : (int)((id >> 32) & 0xffffffff);
    }

    static int getRgroupMemberIndex(long id) {
        return id == -1 ? -1 : (int)(id & 0xffffffff);
    }

    void setDim(int dim) {
        for (int i = 0; i < getRgroupCount(); ++i) {
            for (int j = 0; j < getRgroupMemberCount(i); ++j) {
                getRgroupMember(i, j).setDim(dim);
            }
        }
    }

    /**
     * True only when every member of every group reports absolute stereo; with no members at all
     * it is true.
     */
    public boolean isAbsStereo() {
        for (int k = 0; k < getRgroupCount(); ++k) {
            for (int l = 0; l < getRgroupMemberCount(k); ++l) {
                if (!getRgroupMember(k, l).isAbsStereo()) {
                    return false;
                }
            }
        }
        return true;
    }

    public void setAbsStereo(boolean absStereo) {
        for (int i = 0, n = getRgroupCount(); i < n; ++i) {
            for (int j = 0, m = getRgroupMemberCount(i); j < m; ++j) {
                getRgroupMember(i, j).setAbsStereo(absStereo);
            }
        }
    }

    public boolean contains(Object o) {
        for (int i = 0; i < getRgroupCount(); ++i) {
            for (int j = 0; j < getRgroupMemberCount(i); ++j) {
                MoleculeGraph m = getRgroupMember(i, j);
                if (m.contains(o)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasAtomSet() {
        for (int i = 0, n = getRgroupCount(); i < n; ++i) {
            for (int j = 0, m = getRgroupMemberCount(i); j < m; ++j) {
                MoleculeGraph r = getRgroupMember(i, j);
                if (r.hasAtomSet()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasBondSet() {
        for (int i = 0, n = getRgroupCount(); i < n; ++i) {
            for (int j = 0, m = getRgroupMemberCount(i); j < m; ++j) {
                MoleculeGraph r = getRgroupMember(i, j);
                if (r.hasBondSet()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every member is asked to remove the edge whether or not it holds it, with the caller's
     * cleanup flags passed on unchanged.
     */
    void removeEdge(CEdge edge, int cleanupFlags) {
        List groups = rgroups;
        for (int j = groups.size()-1; j >= 0; --j) {
            List members = (List)groups.get(j);
            for (int k = 0; k < members.size(); ++k) {
                CGraph m = (CGraph)members.get(k);
                m.removeEdge(edge, cleanupFlags);
            }
        }
    }

    void removeAllEdges() {
        for (int i = 0; i < rgroups.size(); ++i) {
            List members = (List)rgroups.get(i);
            for (int j = 0; j < members.size(); ++j) {
                CGraph m = (CGraph)members.get(j);
                m.removeAllEdges();
                m.resetCtab();
            }
        }
    }

    /**
     * Empties each member and resets its ctab, clears each member list, then clear() drops every
     * group from all three lists.
     */
    void removeAll() {
        for (int i = 0; i < rgroups.size(); ++i) {
            List members = (List)rgroups.get(i);
            for (int j = 0; j < members.size(); ++j) {
                CGraph m = (CGraph)members.get(j);
                m.removeAll();
                m.resetCtab();
            }
            members.clear();
        }
        clear();
    }

    void replaceEdge(CEdge olde, CEdge newe) {
        List groups = rgroups;
        for (int j = groups.size()-1; j >= 0; --j) {
            List members = (List)groups.get(j);
            for (int k = 0; k < members.size(); ++k) {
                CGraph m = (CGraph)members.get(k);
                m.replaceEdge(olde, newe);
            }
        }
    }

    void regenEdges() {
        for (int i = 0; i < rgroups.size(); ++i) {
            List members = (List)rgroups.get(i);
            for (int j = 0; j < members.size(); ++j) {
                CGraph m = (CGraph)members.get(j);
                m.regenEdges();
            }
        }
    }

    void sortEdgesAccordingTo(CEdge[] order) {
        for (int i = 0; i < rgroups.size(); ++i) {
            List members = (List)rgroups.get(i);
            for (int j = 0; j < members.size(); ++j) {
                CGraph m = (CGraph)members.get(j);
                m.sortEdgesAccordingTo(order);
            }
        }
    }

    /**
     * Only members that are Molecule instances are moved; other graphs in a group stay where they
     * are.
     */
    public void setLocation(DPoint3 p) {
        for (int i = 0; i < rgroups.size(); ++i) {
            List members = (List)rgroups.get(i);
            for (int j = 0; j < members.size(); ++j) {
                Object m = members.get(j);
                if (m instanceof Molecule) {
                    ((MoleculeGraph)m).setLocation(p);
                }
            }
        }
    }

    MoleculeGraph whichRgroupContains(Object o) {
        for (int k = 0; k < getRgroupCount(); ++k) {
            for (int l = 0; l < getRgroupMemberCount(k); ++l) {
                MoleculeGraph r = getRgroupMember(k, l);
                if (r.contains(o)) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * Compares by identity, so an equal but distinct graph is not found; returns the group id or
     * -1.
     */
    int getRgroupId(CGraph graph) {
        int n = getRgroupCount();
        for (int i = 0; i < n; ++i) {
            List members = (List)rgroups.get(i);
            for (int j = 0; j < members.size(); ++j) {
                if (members.get(j) == graph) {
                    return getRgroupId(i);
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first member, in list order, of the group with id rgid that contains any node of
     * the molecule, or null when the id is unknown or no member shares a node.
     */
    MoleculeGraph findRgroupMemberFor(MoleculeGraph molecule, int rgid) {
        int i = findRgroupIndex(rgid);
        if (i >= 0) {
            for (int j = 0; j < getRgroupMemberCount(i); ++j) {
                MoleculeGraph rg = getRgroupMember(i, j);
                for (int k = 0; k < molecule.getNodeCount(); ++k) {
                    if (rg.contains(molecule.getNode(k))) {
                        return rg;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Walks groups and members from the end, so a removal never shifts entries still to be
     * visited. A member left with no nodes is removed and passed to rgmol for cleanup, and a group
     * left with no members is dropped from all three lists.
     */
    void removeNode(CNode node, int cleanupFlags, RgMoleculeGraphIface rgmol) {
        for (int j = rgroups.size()-1; j >= 0; --j) {
            List members = (List)rgroups.get(j);
            for (int k = members.size()-1; k >= 0; --k) {
                MoleculeGraph member = (MoleculeGraph)members.get(k);
                member.removeNode(node, cleanupFlags);
                // The bounds and identity checks confirm index k still holds this member after
                // removeNode ran, and the group check below does the same for j, so only what was
                // just emptied is removed.
                if (member.getNodeCount() == 0 && k < members.size() &&
                    member == members.get(k)) {
                    members.remove(k);
                    rgmol.cleanupRemovedRgroupMember(member, cleanupFlags);
                }
            }
            if (members.size() == 0 && j < rgroups.size() &&
                members == rgroups.get(j)) {
                removeRgroup(j);
            }
        }
    }

    void transform(CTransform3D t, boolean includeGraphs) {
        for (int i = 0; i < rgroups.size(); ++i) {
            List members = (List)rgroups.get(i);
            for (int j = 0; j < members.size(); ++j) {
                MoleculeGraph g = (MoleculeGraph)members.get(j);
                g.transform(t, includeGraphs);
            }
        }
    }

    void implicitizeHydrogens(int flags, MolAtom[] atoms) {
        for (int i = 0, n = getRgroupCount(); i < n; ++i) {
            for (int j = 0, m = getRgroupMemberCount(i); j < m; ++j) {
                getRgroupMember(i, j).implicitizeHydrogens(flags, atoms);
            }
        }
    }
}
