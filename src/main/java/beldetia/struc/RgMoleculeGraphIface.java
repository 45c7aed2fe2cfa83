package beldetia.struc;

/**
 * A molecule graph with R-groups: a root structure and R-group members.
 */
public interface RgMoleculeGraphIface {
    MoleculeGraph getRootG();

    int getRgroupCount();

    int getRgroupId(int i);

    int getRgroupMemberCount(int i);

    /**
     * i indexes the R-group as in getRgroupMemberCount(i); j is the member, below that count.
     */
    MoleculeGraph getRgroupMemberG(int i, int j);

    long getRgroupMemberID(CNode node);

    int getRgroupIndex(long id);

    int getRgroupMemberIndex(long id);

    void cleanupRemovedRgroupMember(MoleculeGraph m, int flags);
}
