/*
 * Orders drawing objects by screen depth and rewrites objs in that order. Each object gets a long
 * rank: its screen z, shifted by Z_MIN and cut to 31 bits, sits in the high bits. Bit 31 is 0 for
 * atoms and molecule graphs and 1 for bonds and other objects, and the low 31 bits hold the
 * object's position in objs. Sorting the ranks in ascending order and reading back those positions
 * gives the new order. modfunc unpacks its arguments from an Object[] and calls zsort, which is
 * synchronized because all calls share the scratch arrays.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

public class Threedim extends MarvinModule {

  /*
    Z-sorting uses bit-field conversions instead of floatToIntBits,
    intBitsToDouble, doubleToLongBits and longBitsToDouble

    bit above the index:  0 for MolAtoms and molecule graphs
                          1 for others

    MSB of ranks[i]:      (z-Z_MIN)&Z_MASK
    LSB of ranks[i]:      index
  */

  private static final int INDEX_NBITS = 31;
  private static final long INDEX_MASK = (1L << INDEX_NBITS) - 1;

  private static final long Z_MASK = (1L << INDEX_NBITS) - 1;
  private static final double Z_MIN = -1.0737418245E09;

  /**
   * These scratch arrays persist between calls and are reallocated only when nobjs exceeds their
   * length. zobjclean is only ever copied from, so it stays all null.
   */
  private Object zobjtmp[] = null;
  private Object zobjclean[] = null;
  private long zranks[] = null;


  public Object modfunc(Object arg) {
    if (arg instanceof Object[]) {
      Object[] args = (Object[])arg;
      MoleculeGraph mol = (MoleculeGraph)args[0];
      DPoint3[] screenCoords = (DPoint3[])args[1];
      int nobjs = ((Integer)args[2]).intValue();
      Object[] objs = (Object[])args[3];
      CTransform3D tscr = (CTransform3D)args[4];
      zsort(mol,screenCoords,nobjs,objs,tscr);
    }
    return null;
  }


  public synchronized void zsort(MoleculeGraph mol, DPoint3[] screenCoords, int nobjs, Object[] objs, CTransform3D tscr) {
      if (zranks==null || zranks.length<nobjs) zranks = new long[nobjs];
      long ranks[] = zranks;
      MolAtom a;
      MolAtom a1;
      MolAtom a2;
      DPoint3 pscr = new DPoint3();
      DPoint3 p;
      DPoint3 p1;
      DPoint3 p2;

      if (ranks!=null) {
        for (int i=0; i<nobjs; i++) {
          Object obj = objs[i];
          if (obj instanceof MolAtom) {
            a = (MolAtom)obj;
            // Atom depth comes from screenCoords at the atom's index in mol, so screenCoords must
            // follow mol's atom order.
            p = screenCoords[mol.indexOf(a)];
            double z = p.z;
            long iz = (long)(z-Z_MIN)&Z_MASK;
            // Shifting by 32 leaves bit 31 clear, so at equal depth an atom sorts before a bond or
            // other object. For index 5 and iz 100, the rank is (100<<32)|5.
            ranks[i] = (iz<<32)|i;
          } else if (obj instanceof MolBond || obj instanceof MolAtom[]) {
            a1 = null;
            a2 = null;
            if (obj instanceof MolBond) {
              MolBond b = (MolBond)obj;
              a1 = b.getAtom1();
              a2 = b.getAtom2();
            }
            else {
              MolAtom[] atoms = ((MolAtom[])objs[i]);
              a1 = atoms[0];
              a2 = atoms[1];
            }
            int nz = 0;
            double z = 0;
            if (a1 != null) {
              p1 = screenCoords[mol.indexOf(a1)];
              z += p1.z;
              nz++;
            }
            if (a2 != null) {
              p2 = screenCoords[mol.indexOf(a2)];
              z += p2.z;
              nz++;
            }
            // A bond or an atom pair takes the mean z of its end atoms. A null end is left out,
            // and if both ends are null, z stays 0.
            if (nz != 0) z /= nz;
            long iz = (long)(z-Z_MIN)&Z_MASK;
            // This sets bit 31. For index 5 and iz 100, (201<<31)|5 equals (100<<32)+(1<<31)+5,
            // just above the atom rank with the same depth.
            ranks[i] = ((1|(iz<<1))<<INDEX_NBITS)|i;
          } else if (obj instanceof MObject) {
            MObject mo = (MObject)obj;
            mo.calcCenter(pscr,tscr);
            long iz = (long)(pscr.z-Z_MIN)&Z_MASK;
            ranks[i] = ((1|(iz<<1))<<INDEX_NBITS)|i;
          } else {
            MoleculeGraph molg = (MoleculeGraph)obj;
            molg.calcCenter(pscr);
            // The graph's center is transformed with tscr here, whereas MObject.calcCenter is
            // given tscr directly.
            tscr.transform(pscr);
            long iz = (long)(pscr.z-Z_MIN)&Z_MASK;
            ranks[i] = (iz<<32)|i;
          }
       }
      }

      // No two ranks are equal, because their low bits hold distinct indices.
      qsort(ranks, 0, nobjs - 1);

      if (zobjtmp==null || zobjtmp.length<nobjs) {
        zobjtmp   = new Object[nobjs];
        zobjclean = new Object[nobjs];
      }
      for (int i=0; i<nobjs; i++)
        zobjtmp[i] = objs[(int)(ranks[i] & INDEX_MASK)];

      System.arraycopy(zobjtmp,  0, objs,     0, nobjs);
      // Copying the all-null array over zobjtmp clears its references, so the scratch array holds
      // no objects after the call.
      System.arraycopy(zobjclean, 0, zobjtmp, 0, nobjs);
    }



  // quick/brute sort (complementary functions)
  private static final void qsort(long ranks[], int lo0, int hi0) {
    int lo = lo0;
    int hi = hi0;
    // Ranges of at most four elements go to brute. A range with hi below lo, as when nobjs is 0,
    // is left unchanged there.
    if (hi-lo<=3) {
      brute(ranks, lo, hi);
      return;
    }
    // The middle element is the pivot. lo and hi move inward past elements already on the correct
    // side and swap the out-of-place pair, stopping when they meet.
    long mid = ranks[(lo + hi) / 2];
    while (lo < hi) {
      while (lo<hi && ranks[lo] < mid) lo++;
      while (lo<hi && ranks[hi] > mid) hi--;
      if (lo < hi) {
        long r = ranks[lo];
        ranks[lo] = ranks[hi];
        ranks[hi] = r;
      }
    }
    if (hi < lo) {
      int t = hi;
      hi = lo;
      lo = t;
    }
    qsort(ranks,lo0,lo);
    // If lo never moved, the upper call starts at lo+1 so that the range shrinks.
    qsort(ranks,lo==lo0?lo+1:lo, hi0);
  }

  /**
   * Sorts two to four elements, where d is one less than the count. For three elements, it moves
   * the smallest to lo and sorts the rest; for four, it moves the smallest to lo and the largest
   * to hi, then sorts the middle pair.
   */
  private static final void brute(long ranks[], int lo, int hi) {
    int d=hi-lo;
    if (d==1) {
      if (ranks[hi]<ranks[lo]) {
        long r = ranks[lo];
        ranks[lo] = ranks[hi];
        ranks[hi] = r;
      }
    }
    else if (d==2) {
      int pmin = ranks[lo]<ranks[lo+1] ? lo : lo+1;
      if (ranks[pmin]>=ranks[lo+2]) pmin = lo+2;
      if (pmin!=lo) {
        long r = ranks[lo];
        ranks[lo] = ranks[pmin];
        ranks[pmin] = r;
      }
      brute(ranks,lo+1,hi);
    }
    else if (d==3) {
      int pmin = ranks[lo]<ranks[lo+1] ? lo : lo+1;
      if (ranks[pmin]>=ranks[lo+2]) pmin = lo+2;
      if (ranks[pmin]>=ranks[lo+3]) pmin = lo+3;
      if (pmin!=lo) {
        long r = ranks[lo];
        ranks[lo] = ranks[pmin];
        ranks[pmin] = r;
      }
      int pmax = ranks[hi]>ranks[hi-1] ? hi : hi-1;
      if (ranks[pmax]<=ranks[hi-2]) pmax = hi-2;
      if (pmax!=hi) {
        long r = ranks[hi];
        ranks[hi] = ranks[pmax];
        ranks[pmax] = r;
      }
      brute(ranks,lo+1,hi-1);
    }
  }
}
