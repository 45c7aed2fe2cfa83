/*
 * Naming here never reads the timeout or licenseEnvironment arguments, so no time limit is
 * applied, unlike the time limit in seconds that the documented parameter describes.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/**
 * Stand-in for the IUPAC naming engine, which is not to be had. It names from the structure
 * only what a small rule set covers: unbranched and branched alkanes whose parent chain (most
 * OH groups, then longest) has at most twelve carbons and unbranched alkyl side chains, their
 * alcohols and halides (F, Cl, Br, I), and benzene carrying unbranched alkyl groups and
 * halogens, all without stereo. Anything else raises IUPACNamer.Error.
 */
public class IUPACNamer {

    /** The structure can not be named. */
    public static class Error extends Exception {
        public Error(String message) {
            super(message);
        }
    }

    private static final String[] STEMS = {"meth", "eth", "prop", "but", "pent", "hex",
        "hept", "oct", "non", "dec", "undec", "dodec"};
    private static final String[] MULTIPLIERS = {"", "", "di", "tri", "tetra", "penta", "hexa",
        "hepta", "octa", "nona", "deca", "undeca", "dodeca", "trideca", "tetradeca", "pentadeca",
        "hexadeca", "heptadeca", "octadeca", "nonadeca", "icosa", "henicosa", "docosa", "tricosa",
        "tetracosa", "pentacosa", "hexacosa"};
    private static final String[] TRADITIONAL = {"methylbenzene", "toluene",
        "2-methylpropane", "isobutane", "propan-2-ol", "isopropyl alcohol"};

    private static final int[] ELEMENTS = {1, 6, 8, 9, 17, 35, 53};

    private static int[] atnos;
    private static int[][] orders;

    /**
     * Names a molecule.
     *
     * @param mol the molecule
     * @param timeout time limit in seconds, -1 for none (naming here is immediate)
     * @param useOptions whether the traditional/IUPAC choice of Options applies
     * @param licenseEnvironment licence environment of the caller
     * @return the name
     * @throws Error if the rule set can not name the structure
     */
    public static synchronized String generateName(Molecule mol, int timeout,
            boolean useOptions, String licenseEnvironment) throws Error {
        readGraph(mol);
        List<Integer> carbons = new ArrayList<Integer>();
        for (int i = 0; i < atnos.length; i++) {
            if (atnos[i] == 6) {
                carbons.add(i);
            } else if (atnos[i] != 1 && (degree(i) != 1 || order(i, neighbors(i)[0]) != 1
                    || atnos[neighbors(i)[0]] != 6)) {
                throw new Error("only terminal O, F, Cl, Br, I on carbon can be named");
            }
        }
        int ccBonds = 0;
        for (int c : carbons) {
            for (int n : neighbors(c)) {
                if (atnos[n] == 6) {
                    ccBonds++;
                }
            }
        }
        ccBonds /= 2;
        if (carbons.isEmpty() || !connected(carbons)) {
            throw new Error("one carbon skeleton is needed");
        }
        int rings = ccBonds - carbons.size() + 1;
        String name;
        if (rings == 0) {
            name = nameChain(carbons);
        } else if (rings == 1) {
            name = nameBenzene(carbons);
        } else {
            throw new Error("more than one ring");
        }
        if (useOptions && Options.traditional) {
            for (int i = 0; i < TRADITIONAL.length; i += 2) {
                if (TRADITIONAL[i].equals(name)) {
                    return TRADITIONAL[i + 1];
                }
            }
        }
        return name;
    }

    private static void readGraph(Molecule mol) throws Error {
        int n = mol.getAtomCount();
        atnos = new int[n];
        orders = new int[n][n];
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            atnos[i] = a.getAtno();
            if (a.getCharge() != 0 || a.getRadical() != 0 || a.getMassno() != 0) {
                throw new Error("charges, radicals and isotopes can not be named");
            }
            if (Arrays.binarySearch(ELEMENTS, atnos[i]) < 0) {
                throw new Error("element " + a.getSymbol() + " can not be named");
            }
            int parity = mol.getParity(i) & 0x30; // 0x10, 0x20: a stereo centre of set parity
            if (parity == 0x10 || parity == 0x20) {
                throw new Error("stereo centres can not be named");
            }
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            int a1 = mol.indexOf(b.getAtom1());
            int a2 = mol.indexOf(b.getAtom2());
            if (atnos[a1] != 1 && atnos[a2] != 1) {
                orders[a1][a2] = orders[a2][a1] = b.getType();
            }
        }
    }

    private static int order(int a, int b) {
        return orders[a][b];
    }

    private static int[] neighbors(int a) {
        int[] res = new int[0];
        for (int i = 0; i < atnos.length; i++) {
            if (orders[a][i] != 0) {
                res = Arrays.copyOf(res, res.length + 1);
                res[res.length - 1] = i;
            }
        }
        return res;
    }

    private static int degree(int a) {
        return neighbors(a).length;
    }

    private static boolean connected(List<Integer> carbons) {
        boolean[] seen = new boolean[atnos.length];
        List<Integer> todo = new ArrayList<Integer>();
        todo.add(carbons.get(0));
        seen[carbons.get(0)] = true;
        int count = 0;
        while (!todo.isEmpty()) {
            int a = todo.remove(todo.size() - 1);
            count++;
            for (int n : neighbors(a)) {
                if (atnos[n] == 6 && !seen[n]) {
                    seen[n] = true;
                    todo.add(n);
                }
            }
        }
        return count == carbons.size();
    }

    /** Names an acyclic skeleton: the chain with most OH groups, then the longest. */
    private static String nameChain(List<Integer> carbons) throws Error {
        List<Integer> ends = new ArrayList<Integer>();
        for (int c : carbons) {
            if (carbonNeighbors(c, -1).size() <= 1) {
                ends.add(c);
            }
            for (int n : neighbors(c)) {
                if (order(c, n) != 1) {
                    throw new Error("multiple bonds in a chain can not be named");
                }
            }
        }
        String best = null;
        int[] bestKey = null;
        int[] parentRank = null;
        for (int s : ends) {
            for (int e : ends) {
                List<Integer> chain = path(s, e);
                int[] rank = chain == null ? null : rank(chain);
                if (rank != null && (parentRank == null || compare(rank, parentRank) < 0)) {
                    parentRank = rank;
                }
                List<String[]> subst = chain == null ? null : substituents(chain);
                if (chain == null || subst == null || chain.size() > STEMS.length) {
                    continue;
                }
                int[] oh = new int[0];
                for (String[] sub : subst) {
                    if (sub[1].equals("ol")) {
                        oh = Arrays.copyOf(oh, oh.length + 1);
                        oh[oh.length - 1] = Integer.parseInt(sub[0]);
                    }
                }
                int[] key = concat(rank, oh, prefixLocants(subst));
                if (bestKey == null || compare(key, bestKey) < 0) {
                    bestKey = key;
                    best = assemble(subst, STEMS[chain.size() - 1] + "ane",
                        chain.size() == 1 || chain.size() == 2 && subst.size() == 1);
                }
            }
        }
        if (best == null || compare(parentRank, Arrays.copyOf(bestKey, 3)) < 0) {
            throw new Error("a parent chain over " + STEMS.length
                + " carbons or with branched side chains can not be named");
        }
        return best;
    }

    /** How a chain ranks as the parent, best first: {-OH groups, -length, -other groups}. */
    private static int[] rank(List<Integer> chain) {
        int[] rank = {0, -chain.size(), 0};
        for (int a : chain) {
            for (int n : neighbors(a)) {
                if (!chain.contains(n)) {
                    rank[atnos[n] == 8 ? 0 : 2]--;
                }
            }
        }
        return rank;
    }

    /** Names a benzene ring with alkyl and halogen substituents. */
    private static String nameBenzene(List<Integer> carbons) throws Error {
        List<Integer> ring = findRing(carbons);
        if (ring == null || ring.size() != 6) {
            throw new Error("only a benzene ring can be named");
        }
        for (int i = 0; i < 6; i++) {
            int o = order(ring.get(i), ring.get((i + 1) % 6));
            int prev = order(ring.get((i + 5) % 6), ring.get(i));
            if (o != MolBond.AROMATIC && (o + prev != 3)) {
                throw new Error("the ring is not aromatic");
            }
        }
        String best = null;
        int[] bestKey = null;
        for (int start = 0; start < 6; start++) {
            for (int dir = 1; dir <= 5; dir += 4) {
                List<Integer> numbering = new ArrayList<Integer>();
                for (int i = 0; i < 6; i++) {
                    numbering.add(ring.get((start + dir * i) % 6));
                }
                List<String[]> subst = substituents(numbering);
                if (subst == null) {
                    throw new Error("only alkyl groups and halogens on benzene can be named");
                }
                for (String[] sub : subst) {
                    if (sub[1].equals("ol")) {
                        throw new Error("phenols can not be named");
                    }
                }
                int[] key = prefixLocants(subst);
                if (bestKey == null || compare(key, bestKey) < 0) {
                    bestKey = key;
                    best = assemble(subst, "benzene", subst.size() <= 1);
                }
            }
        }
        return best;
    }

    /** Ring atoms in ring order, found by stripping the carbons outside the ring. */
    private static List<Integer> findRing(List<Integer> carbons) {
        List<Integer> left = new ArrayList<Integer>(carbons);
        boolean stripped = true;
        while (stripped) {
            stripped = false;
            for (int i = left.size() - 1; i >= 0; i--) {
                int count = 0;
                for (int n : neighbors(left.get(i))) {
                    if (left.contains(n)) {
                        count++;
                    }
                }
                if (count < 2) {
                    left.remove(i);
                    stripped = true;
                }
            }
        }
        List<Integer> ring = new ArrayList<Integer>();
        int cur = left.get(0);
        while (!ring.contains(cur)) {
            ring.add(cur);
            for (int n : neighbors(cur)) {
                if (left.contains(n) && !ring.contains(n)) {
                    cur = n;
                    break;
                }
            }
        }
        return ring;
    }

    private static List<Integer> carbonNeighbors(int a, int except) {
        List<Integer> res = new ArrayList<Integer>();
        for (int n : neighbors(a)) {
            if (atnos[n] == 6 && n != except) {
                res.add(n);
            }
        }
        return res;
    }

    /** The carbon path from s to e in the tree, or null. */
    private static List<Integer> path(int s, int e) {
        return path(s, e, -1);
    }

    private static List<Integer> path(int s, int e, int from) {
        List<Integer> res;
        if (s == e) {
            res = new ArrayList<Integer>();
        } else {
            res = null;
            for (int n : carbonNeighbors(s, from)) {
                res = path(n, e, s);
                if (res != null) {
                    break;
                }
            }
            if (res == null) {
                return null;
            }
        }
        res.add(0, s);
        return res;
    }

    /**
     * The groups on a numbered parent as {locant, name}: "ol" for OH, halogen prefixes,
     * unbranched alkyl groups. Null if a group is of another kind.
     */
    private static List<String[]> substituents(List<Integer> parent) {
        List<String[]> res = new ArrayList<String[]>();
        for (int i = 0; i < parent.size(); i++) {
            int a = parent.get(i);
            String loc = String.valueOf(i + 1);
            for (int n : neighbors(a)) {
                if (parent.contains(n)) {
                    continue;
                }
                if (order(a, n) != 1) {
                    return null;
                }
                String group;
                switch (atnos[n]) {
                    case 8: group = "ol"; break;
                    case 9: group = "fluoro"; break;
                    case 17: group = "chloro"; break;
                    case 35: group = "bromo"; break;
                    case 53: group = "iodo"; break;
                    default: group = alkyl(n, a);
                }
                if (group == null) {
                    return null;
                }
                res.add(new String[] {loc, group});
            }
        }
        return res;
    }

    /** Name of an unbranched alkyl group starting at atom c, bound to the parent atom p. */
    private static String alkyl(int c, int p) {
        int length = 0;
        while (c >= 0) {
            length++;
            int next = -1;
            for (int n : neighbors(c)) {
                if (n == p) {
                    continue;
                }
                if (atnos[n] != 6 || next >= 0 || order(c, n) != 1) {
                    return null;
                }
                next = n;
            }
            p = c;
            c = next;
        }
        return length <= STEMS.length ? STEMS[length - 1] + "yl" : null;
    }

    /** Locants of the prefixes in ascending order, then in alphabetical order of the names. */
    private static int[] prefixLocants(List<String[]> subst) {
        List<String[]> prefixes = new ArrayList<String[]>();
        for (String[] sub : subst) {
            if (!sub[1].equals("ol")) {
                prefixes.add(sub);
            }
        }
        int[] sorted = new int[prefixes.size()];
        int[] alpha = new int[prefixes.size()];
        prefixes.sort((x, y) -> x[1].compareTo(y[1]) != 0 ? x[1].compareTo(y[1])
                : Integer.parseInt(x[0]) - Integer.parseInt(y[0]));
        for (int i = 0; i < prefixes.size(); i++) {
            sorted[i] = alpha[i] = Integer.parseInt(prefixes.get(i)[0]);
        }
        Arrays.sort(sorted);
        return concat(sorted, alpha);
    }

    private static String assemble(List<String[]> subst, String parent, boolean noLocants) {
        TreeMap<String, List<String>> groups = new TreeMap<String, List<String>>();
        for (String[] sub : subst) {
            groups.computeIfAbsent(sub[1], k -> new ArrayList<String>()).add(sub[0]);
        }
        StringBuilder sb = new StringBuilder();
        List<String> ol = groups.remove("ol");
        for (String group : groups.keySet()) {
            List<String> locs = groups.get(group);
            if (sb.length() > 0) {
                sb.append('-');
            }
            if (!noLocants) {
                sb.append(String.join(",", locs)).append('-');
            }
            sb.append(MULTIPLIERS[locs.size()]).append(group);
        }
        sb.append(parent);
        if (ol != null) {
            if (ol.size() == 1) {
                sb.setLength(sb.length() - 1);
            }
            if (!noLocants) {
                sb.append('-').append(String.join(",", ol)).append('-');
            }
            sb.append(MULTIPLIERS[ol.size()]).append("ol");
        }
        return sb.toString();
    }

    private static int[] concat(int[]... parts) {
        int[] res = new int[0];
        for (int[] p : parts) {
            int n = res.length;
            res = Arrays.copyOf(res, n + p.length);
            System.arraycopy(p, 0, res, n, p.length);
        }
        return res;
    }

    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            if (a[i] != b[i]) {
                return a[i] - b[i];
            }
        }
        return a.length - b.length;
    }
}
