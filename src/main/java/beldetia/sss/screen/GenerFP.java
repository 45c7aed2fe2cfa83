/*
 * Reads molecules from standard input, builds a hashed fingerprint for each with one reused
 * ScreenMol, and writes it to standard output as raw bytes, bit digits, decimal bytes, hex or
 * packed ints. With -stat it prints nothing per molecule and instead reports bit-density
 * statistics after the last molecule. main first turns the options into local settings, then for
 * each molecule finds its rings, hands molecule and rings to the ScreenMol and asks for the
 * fingerprint. BITERTEK and BITSZAM are both indexed by a signed byte value plus 128.
 */
package beldetia.sss.screen;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.VersionInfo;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Vector;

public class GenerFP{
  /**
   * Prints every byte value with the loop count from counter beside the table entry; the byte cast
   * makes 128..255 negative, so i=255 becomes b=-1 and reads index 127.
   */
  private static void checkBITSZAM(){
    boolean problem = false;
    for(int i=0;i<256;i++){
      byte b = (byte)i;
      int c1 = counter(b);
      int c2 = BITSZAM[b+128];
      if(c1!=c2)problem = true;
      System.out.println(i+"  "+c1+"  "+c2+"  "+(problem ? "!!!!!!!!!" : ""));
    }
  }

  /**
   * Tests the low bit exactly eight times, so the ones a shift brings in for a negative byte only
   * reach tested positions after the original bits have been counted; -1 gives 8 and -128 gives 1.
   */
  private static int counter(byte b){
    int r = 0;
    int c = 0;
    for(int i=0;i<8;i++){
      if((b&1)==1) c++;
      b >>>= 1;
    }
    return c;
  }


  /**
   * Eight-character 0/1 string per byte, most significant bit first; shifting the sign-extended
   * value yields two's complement bits, so -1 maps to 11111111 and 5 to 00000101.
   */
  private final static String[] BITERTEK = new String[256];
  static{
    for(int s=-128;s<128;s++){
      StringBuffer v=new StringBuffer(8);
      for(int k=7;k>-1;k--){
        v.append((s>>k)&1);
      }
      BITERTEK[s+128]=v.toString();
    }
  }

  // number of set bits of a byte, indexed by (signed byte value + 128)
  final static int[] BITSZAM={1,2,2,3,2,3,3,4,
                             2,3,3,4,3,4,4,5,
                             2,3,3,4,3,4,4,5,
                             3,4,4,5,4,5,5,6,
                             2,3,3,4,3,4,4,5,
                             3,4,4,5,4,5,5,6,
                             3,4,4,5,4,5,5,6,
                             4,5,5,6,5,6,6,7,
                             2,3,3,4,3,4,4,5,
                             3,4,4,5,4,5,5,6,
                             3,4,4,5,4,5,5,6,
                             4,5,5,6,5,6,6,7,
                             3,4,4,5,4,5,5,6,
                             4,5,5,6,5,6,6,7,
                             4,5,5,6,5,6,6,7,
                             5,6,6,7,6,7,7,8,
                             0,1,1,2,1,2,2,3,
                             1,2,2,3,2,3,3,4,
                             1,2,2,3,2,3,3,4,
                             2,3,3,4,3,4,4,5,
                             1,2,2,3,2,3,3,4,
                             2,3,3,4,3,4,4,5,
                             2,3,3,4,3,4,4,5,
                             3,4,4,5,4,5,5,6,
                             1,2,2,3,2,3,3,4,
                             2,3,3,4,3,4,4,5,
                             2,3,3,4,3,4,4,5,
                             3,4,4,5,4,5,5,6,
                             2,3,3,4,3,4,4,5,
                             3,4,4,5,4,5,5,6,
                             3,4,4,5,4,5,5,6,
                             4,5,5,6,5,6,6,7};

  private static String usage=
     "GenerFP Chemical Hashed Fingerprint Generator "+VersionInfo.JCHEM_VERSION+", (C) 1999-2007 Example Labs Ltd.\n"+
     "Usage: generfp [options] <inputfile >outputfile\n"+
     "Options:\n"+
     "  -h               display this help and exit\n" +
     "  -fl <length>     fingerprintlength length in bytes (default: 64)\n"+
     "  -pl <length>     maximum number of bonds in patterns (default: 5)\n"+
     "  -bc <bitcount>   number of bits to switch on for each pattern \n"+
     "                   in the structure (default:2)\n"+
     "  -f<format>       format of the output\n"+
     "     -fb              binary \n"+
     "     -f1              ones and zeros  (001011011...) (default)\n"+
     "     -fd              bytes in decimal format\n"+
     "     -fh              bytes in hexadecimal format\n"+
     "     -fi              integers in decimal format\n"+
     "  -stat            generate statistics\n"+
     "  -s <separator>   separator between numbers in case of text output\n"+
     "      Separators:     'n'o separator\n"+
     "                      'c'omma (default)\n"+
     "                      't'ab\n"+
     "                      's'pace\n";


  /**
   * Left-pads with spaces to max characters to right-align columns; a longer string comes back
   * unchanged, e.g. addSpc("7",4) is "   7".
   */
  private static String addSpc(String s, int max){
    int l = max-s.length();
    String spc="";
    for(int i=0;i<l;i++) spc += " ";
    return spc+s;
  }

  
  public static void main(String[] args){
    int fpLengthBytes=64;
    int fpLengthBits;
    int pathl=5;
    int bitnu=2;
    char format='1';
    char sep=',';
    int[] occurence=null;
    int bsmax=0;
    // These start values make the first molecule's count both maximum and minimum.
    int bsmin=999999999;
    double allsum=0.0;
    int minmol=0;
    int maxmol=0;
    // Density buckets: at[d] counts molecules whose set-bit percentage lies in [10d, 10d+10), with
    // 100% also in at[9].
    int[] at = new int[10];
    DecimalFormat percentForm=new DecimalFormat("#0.00"); 
    Vector v=new Vector();
    MolImporter mi;
    Molecule mol;
    int[][][] r;
    int n,i,j,k;
    // Options taking a value read it with args[++n], which also skips it; a missing or bad value
    // throws, and for a trailing -fl the catch prints only -fl because n is already past the end.
    for(n=0;n<args.length;n++){
      String option=args[n];
      try{
        if (option.equals("-h")){
          System.out.println(usage);
          return;
        }else if (option.equals("-fl")){
          fpLengthBytes=new Integer(args[++n]).intValue();
        }else if (option.equals("-pl")){
          pathl=new Integer(args[++n]).intValue();
        }else if (option.equals("-bc")){
          bitnu=new Integer(args[++n]).intValue();
        }else if (option.equals("-fb")){
          format='b';
        }else if (option.equals("-f1")){
          format='1';
        }else if (option.equals("-fd")){
          format='d';
        }else if (option.equals("-fh")){
          format='h';
        }else if (option.equals("-fi")){
          format='i';
        }else if (option.equals("-stat")){
          format='t';
        }else if (option.equals("-s")){
          switch(args[++n].charAt(0)){
            case 'n':
              // '0' stands for no separator, since each output branch tests sep!='0' before
              // printing it.
              sep='0';
              break;
            case 'c':
              sep=',';
              break;
            case 't':
              sep='\t';
              break;
            case 's':
              sep=' ';
              break;
            default:
              System.err.println("Missing character after -s");
              System.err.println("Help: generfp -h");
              return;
          }
        }else{
          System.err.println("Error in option: "+option);
          System.err.println("Help: generfp -h");
          return;
        }
      }catch(Exception e){
        System.err.println("Error in option "+args[n-1]+(n<args.length ? " "+args[n] : ""));
        System.err.println("Help: generfp -h");
        return;
      } 
    }

    try{
      mi = new MolImporter(System.in);
      n=0;
      // fpLengthBits from retPrim is the bit total used for percentages and for the occurence
      // length.
      ScreenMol scr = new ScreenMol(fpLengthBytes);
      fpLengthBits = scr.retPrim();
      if(format=='t') occurence=new int[fpLengthBits];
      if(occurence!=null) for(i=0;i<occurence.length;i++) occurence[i]=0;
      while( (mol=mi.read())!=null){
        n++;
        // r[1] is passed to setRings first and r[0] second.
        r=mol.getAromaticAndAliphaticRings(2, false, true, 18, 1000);
        scr.setMol(mol);
        scr.setRings(r[1], r[0]);
        byte[] fp=scr.getFingerprint(pathl, bitnu);
        // Raw bytes are written with no newline, so records follow one another directly.
        if(format=='b'){
          System.out.write(fp);
        }else if(format=='1'){
          for(k=0;k<fp.length;k++){
            for(int l=0;l<8;l++){
              // A separator precedes every bit but the first, so 64 bytes give 512 digits and 511
              // separators.
              if(sep!='0' && ((k>0)||(l>0))) System.out.print(sep);
              System.out.print(BITERTEK[fp[k]+128].charAt(l));
            } 
          }
          System.out.println();
        }else if(format=='d'){
          for(i=0;i<fpLengthBytes;i++){
            if(sep!='0' && (i>0)) System.out.print(sep);
            // Adding 256 maps a negative byte into 0..255, so -1 prints 255.
            System.out.print( (fp[i]<0 ? fp[i]+256 : fp[i]));
          }
          System.out.println();
        }else if(format=='i'){
          // Four bytes go into each int, first byte highest: bytes 1,2,3,4 give 16909060; 6 bytes
          // give two ints, the second with zero low bytes. A first byte of 128 or more prints a
          // negative int.
          int intNum=(int)Math.ceil(fpLengthBytes/4.0);
          for(i=0;i<intNum;i++){
            int rI=0;
            int b=0;
            for(j=0;j<4;j++){
              int m=4*i+j;
              if(m<fpLengthBytes){
                b=(fp[m]<0 ? fp[m]+256 : fp[m]);
                b <<= (3-j)*8;
                rI|=b;
              }
            }
            if(sep!='0' && (i>0)) System.out.print(sep);
            System.out.print(rI);
          }
          System.out.println();
        }else if(format=='h'){
          for(i=0;i<fpLengthBytes;i++){
            // The separator is also printed between a byte's two hex digits, so bytes 255,10 with
            // commas print f,f,0,a.
            int h1=(fp[i]<0 ? fp[i]+256 : fp[i])/16;
            int h2=(fp[i]<0 ? fp[i]+256 : fp[i])%16;
            if(sep!='0' && (i>0)) System.out.print(sep);
            System.out.print(Character.forDigit(h1,16));
            if(sep!='0') System.out.print(sep);
            System.out.print(Character.forDigit(h2,16));
          }
          System.out.println();
        }else if(format=='t'){
          int bs=0;
          for(k=0;k<fpLengthBytes;k++) bs+=BITSZAM[fp[k]+128];
          // Summing per-molecule fractions makes the printed average a mean of densities.
          allsum+=((double)bs)/((double)fpLengthBits);
          // The >= and <= let later molecules win ties, so the last extreme molecule is reported.
          if(bs>=bsmax){
            maxmol=n;
            bsmax=bs;
          }
          if(bs<=bsmin){
            minmol=n;
            bsmin=bs;
          }
          // Example: 130 of 512 bits is 25.39%, which lands in at[2].
          double bsp=((double)bs)/((double)fpLengthBits)*100.0;
          if(bsp>=90.0){
            at[9]++;
          }else if(80.0<=bsp && bsp<90.0){
            at[8]++;
          }else if(70.0<=bsp && bsp<80.0){
            at[7]++;
          }else if(60.0<=bsp && bsp<70.0){
            at[6]++;
          }else if(50.0<=bsp && bsp<60.0){
            at[5]++;
          }else if(40.0<=bsp && bsp<50.0){
            at[4]++;
          }else if(30.0<=bsp && bsp<40.0){
            at[3]++;
          }else if(20.0<=bsp && bsp<30.0){
            at[2]++;
          }else if(10.0<=bsp && bsp<20.0){
            at[1]++;
          }else{
            at[0]++;
          }
          if(occurence!=null){
            for(i=0;i<occurence.length;i++){
              // Bit i is read from byte i/8 at position 7-i%8, most significant first, the same
              // order as the 0/1 output.
              j=i/8;
              k=i%8;
              byte b=fp[j];
              if(((b>>>(7-k)) & 1)==1) occurence[i]++;
            }
          }
        }
        if(n==0){
          System.err.println("No structures found");
        }
      }
      if(format=='t'){
        System.out.println("Number of molecules = "+n);
        System.out.println("Number of bits set:\n    Average = "+percentForm.format((allsum/n)*100.0)+"%\n"+
               "    Maximum = "+percentForm.format(((double)bsmax/(double)fpLengthBits)*100.0)+"% (at molecule "+maxmol+")\n"+
               "    Minimum = "+percentForm.format(((double)bsmin/(double)fpLengthBits)*100.0)+"% (at molecule "+minmol+")\n"+
               "Density function:");
        for(i=0;i<10;i++){
          // One leading space more for 0%-10% and one fewer for 90%-100% keep the columns aligned.
          if(i==0){
            System.out.println(" "+(i*10)+"%-"+(i*10+10)+"%   "+addSpc(percentForm.format((at[i]*100.0f)/n),5)+"%");
          }else if(i==9){
            System.out.println((i*10)+"%-"+(i*10+10)+"%  "+addSpc(percentForm.format((at[i]*100.0f)/n), 5)+"%");
          }else{
            System.out.println((i*10)+"%-"+(i*10+10)+"%   "+addSpc(percentForm.format((at[i]*100.0f)/n),5)+"%");
          }
        }
        if(occurence!=null){
          System.out.println("Occurences of bits:");
          System.out.println(" bit    occ.   %");
          int occ=0;
          for(i=0;i<occurence.length;i++){
            occ+=occurence[i];
            // Percentage of molecules with this bit set; output numbers bits from 1.
            String percent=addSpc(percentForm.format(((float)occurence[i]/(float)n)*100.0f), 5);
            System.out.println(addSpc(""+(i+1), 4)+" "+addSpc(""+occurence[i],7)+" "+percent);
          }
        }
      }
    }catch(MolFormatException m){
      System.err.println("Molecule file format error");
    }catch(IOException e){
      System.err.println("Cannot read molfile");
    }
  }
}
