/*
 * Runs a 3D coordinate clean of a molecule as a pluggable module. modfunc unpacks the molecule, an
 * option string and an optional progress monitor, resets the shared static settings, and passes
 * control to runModfunc. runModfunc parses the options into fields, CleanArgs settings and a list
 * of CleanParams sets, decides whether cleaning is needed and adds temporary hydrogens when
 * required. It then dispatches to startClean2, MinkowskiBuilder or FragClean under a time-limited
 * canceller. Afterwards it can strip those hydrogens, record timestamps, hydrogenize, run a
 * Dreiding optimization and store energies on the molecule. Nested FragmentOptimizer exposes one
 * fragment's topology and coordinates to the optimizer through Opt3D.MolCT.
 */
package beldetia.marvin.modules;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.build.FragClean;
import beldetia.marvin.modelling.build.FragmentAtomFuseStore;
import beldetia.marvin.modelling.build.FragmentStore;
import beldetia.marvin.modelling.build.FuseBuilder;
import beldetia.marvin.modelling.build.MinkowskiBuilder;
import beldetia.marvin.modelling.debug.Tracer;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.diag.CleanCheck;
import beldetia.marvin.modelling.diag.DiagModules;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.BooleanBuffer;
import beldetia.marvin.modelling.util.IntegerBuffer;
import beldetia.marvin.modelling.util.ProgressMonitor;
import beldetia.marvin.modelling.util.ProgressTools;
import beldetia.marvin.modelling.util.Stopper;
import beldetia.marvin.modelling.util.TimeoutCancellerImpl;
import beldetia.marvin.modelling.util.myList;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * Module entry point; it also implements CallbackIface so a host can ask for conformers, help text
 * and descriptor checks by method name through callback.
 */
public class Clean3D extends MarvinModule implements CallbackIface{
  /**
   * Bond order codes for single, double and triple bonds.
   */
  public static final int SINGLE = 1;
  public static final int DOUBLE = 2;
  public static final int TRIPLE = 3;
  
  
  /**
   * Ideal bond angles in radians: LINEAR is 180 degrees, TRIGONAL 120, TETRAHEDRAL about 109.47
   * (the arccosine of -1/3), and the bipyramidal and octahedral constants give the 90, 120 and 180
   * degree angles of those shapes.
   */
  public static final double LINEAR             = Math.PI;
  public static final double TRIGONAL           = Math.PI/1.5;
  public static final double TETRAHEDRAL        = 1.9106119;  
  public static final double TRIGONAL_BIPYRAMIDAL_1 = Math.PI/2.0;
  public static final double TRIGONAL_BIPYRAMIDAL_2 = Math.PI/1.5;
  public static final double TRIGONAL_BIPYRAMIDAL_3 = Math.PI;
  public static final double OCTAHEDRAL_1           = Math.PI/2;
  public static final double OCTAHEDRAL_2           = Math.PI;
  /**
   * Tolerance used in askLocalCoordinates: an axis whose squared metric length is not above EPS is
   * left unscaled.
   */
  public static final double EPS                    = 1.0E-4;
  
  /**
   * Passed unchanged as the method selector to MinkowskiBuilder and to Optimization.GradOpt.
   */
  public static int OPT_TO_USE = 48;
  boolean DreidingAfterClean = false;
  boolean JustDreiding = false;
  /**
   * runModfunc first points this at the input molecule, then replaces it with a copy taken before
   * cleaning changes anything; that copy is what gets printed when a clean fails.
   */
  Molecule orig_clone = null;
  SelectionMolecule molfrag;
  public static boolean disableDevelFeatures = false;
  /**
   * Clean time limit in milliseconds; the [timelimit] option gives seconds and multiplies them by
   * 1000. While OPT_timelimit_given is false, runModfunc chooses a default limit.
   */
  public static long OPT_timelimit = 0L;
  public static boolean OPT_timelimit_given = false;
  
  /**
   * Shared flag set when the host's progress monitor asks to cancel, so that a cancelled run is
   * not reported as "Clean failed."; reset clears it.
   */
  private static final BooleanBuffer pocancelled = new BooleanBuffer(false);
  
  public static boolean OPT_fillMolWithConformers = false;
  /**
   * Conformer counts forwarded to FragClean; reportedConformerCount keeps -1 unless [ca] or
   * strategy 4 sets it.
   */
  int expectedConformerCount = 1;
  int reportedConformerCount = -1;
  boolean OPT_hydrogenize = false;
  boolean OPT_storetimestamps = false;
  /**
   * Timing stoppers created only by the [timestamp] option; after the clean, each one that was
   * started adds its lap time as a CLEAN3D_* property. reset sets them back to null.
   */
  public static Stopper  OPT_stopper_equivalences             = null;
  public static Stopper  OPT_stopper_Fusebuilder_makecoords   = null;
  public static Stopper  OPT_stopper_Buildsequence_construct  = null;
  public static Stopper  OPT_stopper_Fragclean_FFFaftercheck  = null;
  public static Stopper  OPT_stopper_MD                       = null;
  public static Stopper  OPT_stopper_Optimization             = null;
  public static Stopper  OPT_stopper_OAtrigger                = null;  

  /**
   * Flat list of alternating label and value strings; addTimestampItem always appends in pairs, so
   * storeTimestampVector can read two entries per step.
   */
  static Vector OPT_timestampvector = null;
  public static boolean OPT_killflags = true;
  int OPT_optimization = 0;
  boolean OPT_CALCENERGY = false;
  boolean OPT_STOREENERGY = false;
  public static double OPT_CP_MINMET = 2.0;
  public static double OPT_CP_MINORTHOCANDIDATE = 0.2;
  public static double OPT_CP_EPS = 1.0E-4;
  public static boolean OPT_CP_ONETORSION = true;
  public static boolean OPT_CP_SKIP_NONPLACED_WISHES = true;
  public static boolean OPT_CP_OPTIMIZEONLYTHELASTRINGCLOSE = false;
  static double OPT_CP_RICT_MAX_DRMSD0 = 20.0;
  static double OPT_CP_RICT_MAX_DRMSD1 = 100.0;
  static double OPT_CP_OPTIM_MAX_DDENERGY = 10000.0;
  public static boolean OPT_CP_NOTORSIONIFDETERMINED = true;
  public static boolean OPT_CP_RICTENABLED = true;
  public static boolean OPT_UI_OPTIMISER_PAUSED = false;
  public static boolean OPT_UI_NOCHOOSERDIALOG = true;
  public static boolean OPT_DEBUG_SKIPBUILD = false;
  boolean OPT_DEBUG_BUILDPARAMLOG = false;
  public static String OPT_DEBUG_PARAMLOGPREFIX = "paramlog";
  public static boolean OPT_DEBUG_WRITEFINALS = false;
  public static String OPT_DEBUG_FINALSFILEPREFIX = "conformers";
  public static String OPT_DEBUG_SAMESUFFIX = null;
  /**
   * Output format for printing the pre-clean molecule when cleaning fails; [P] with no argument
   * sets it to null, which turns the print off.
   */
  String OPT_DEBUG_EXPORTFAILED = "smiles";
  boolean OPT_DREIDING = false;
  boolean DOCLEANFORNON3D = false;
  boolean MERGETOBUILDMOL = false;
  /**
   * Set while tracing output is printed; runModfunc clears it on every exit path, including the
   * one that rethrows.
   */
  public static boolean noCleanReinvoke = false;
  private boolean restrictConformerCount = true;

  /**
   * Records the current wall-clock time under the label; the vector is created on first use and
   * dropped again by storeTimestampVector or reset.
   */
  public static void addTimestampItem(String label){
    final long ts = System.currentTimeMillis();
    if(Clean3D.OPT_timestampvector==null) OPT_timestampvector = new Vector();
    Clean3D.OPT_timestampvector.add(label);
    Clean3D.OPT_timestampvector.add(""+ts);
  }
  public static void addTimestampItem(String label,long ts){
    if(Clean3D.OPT_timestampvector==null) OPT_timestampvector = new Vector();
    Clean3D.OPT_timestampvector.add(label);
    Clean3D.OPT_timestampvector.add(""+ts);
  }
  /**
   * Copies each label/value pair into a molecule property; the inner i++ steps past the label so
   * the value is read at the next index. For example [TIMESTAMP_beforeclean, 1000, CLEAN3D_time,
   * 250] yields two properties. The vector is dropped afterwards so the next run starts empty.
   */
  void storeTimestampVector(Molecule orig){
    if(OPT_timestampvector!=null){
      for(int i=0;i<OPT_timestampvector.size();i++){
        final String s1 = (String)OPT_timestampvector.get(i++);
        final String s2 = (String)OPT_timestampvector.get(i);
        orig.setProperty(s1,s2);
      }
    }//timestampvector!=null
    OPT_timestampvector = null;
  }
    
  /**
   * Returns true only when every connected fragment passes FinalDescriptorArray.findBigTetrahedron
   * on its current x, y and z coordinates, and returns false at the first fragment that fails.
   * runModfunc uses it to decide whether a molecule already marked 3D still needs cleaning.
   */
  public boolean checkGeometry(Molecule molecule) {
    // The SelectionMolecule class object is looked up once and cached in the static field, so
    // findFrags yields fragments that can be cast to SelectionMolecule below.
    final CGraph[] mols = molecule.findFrags((classSelectionMolecule == null) ? (classSelectionMolecule = classForName("beldetia.struc.SelectionMolecule")) : classSelectionMolecule);//molgroup->get connected fragments  
    
    for(int fragNo=0;fragNo<mols.length;fragNo++){
      final SelectionMolecule frag = (SelectionMolecule) mols[fragNo];
      double[][] ca = new double[frag.getAtomCount()][3];
      for(int i=0;i<ca.length;i++){
        final MolAtom a = frag.getAtom(i);
        ca[i][0] = a.getX();
        ca[i][1] = a.getY();
        ca[i][2] = a.getZ();
      }
      // The four buffers receive atom indices from findBigTetrahedron; only its boolean result is
      // used here.
      final IntegerBuffer n1 = new IntegerBuffer();
      final IntegerBuffer n2 = new IntegerBuffer();
      final IntegerBuffer n3 = new IntegerBuffer();
      final IntegerBuffer n4 = new IntegerBuffer();
      if(!FragmentAtomFuseStore.FinalDescriptorArray.findBigTetrahedron(ca,n1,n2,n3,n4))
        return false;
    }//for fragno
    return true;
  }
  
  /**
   * Restores the static settings a previous run may have changed, including the cancel flag and
   * the CleanArgs state. modfunc calls it first, so static options do not carry over between
   * invocations.
   */
  public static void reset(){
    noCleanReinvoke = false;
    OPT_stopper_equivalences             = null;
    OPT_stopper_Fusebuilder_makecoords   = null;
    OPT_stopper_Buildsequence_construct  = null;
    OPT_stopper_Fragclean_FFFaftercheck  = null;
    OPT_stopper_MD                       = null;
    OPT_stopper_Optimization             = null;
    OPT_stopper_OAtrigger                = null;  
    OPT_timelimit                        = 0L;
    OPT_timelimit_given                  = false;
    OPT_timestampvector                  = null;
    pocancelled.b                        = false;

    CleanArgs.reset();    
  }  
  
  /**
   * Expects an Object[] holding the molecule, an optional option string and an optional
   * MProgressMonitor; a missing or null option string counts as empty. Returns the cleaned
   * molecule from runModfunc, or null when a [diag] option ran diagnostics instead of a clean.
   */
  public Object modfunc(Object arg) {
    reset();
    
    if(noCleanReinvoke)
      throw new UnsupportedOperationException("Clean3D reentry disabled");
    final Object[] args = (Object[])arg;
    final Molecule orig = (Molecule) args[0]; //first argument: the molecule
    // The same object is passed again, viewed as a MoleculeGraph, because MinkowskiBuilder takes
    // both views.
    final MoleculeGraph ORIG = (MoleculeGraph) args[0];
    String opts=""; //empty option
    if(args.length>1&&args[1]!=null)
      opts = (String) args[1]; //2. argument: optional options
    boolean pmgiven = false;
    ProgressTools.MProgressMonitorHolder progressMonitor=null;
    if(args.length>2&&args[2]!=null){
      final MProgressMonitor cleanpo = (MProgressMonitor) args[2];
      // pmgiven also bypasses the licence check before the fragment cleaner.
      pmgiven = true;

      // Adapter for the progress monitor holder. When the monitor requests cancellation, set()
      // forwards it to CleanArgs.cleanCanceller and records it in pocancelled. isCancelled here
      // always answers false, so the cancel state is read from the clean canceller instead.
      final beldetia.marvin.modelling.util.Canceller cancelAdapter = new beldetia.marvin.modelling.util.Canceller(){
        public boolean isCancelled() {
          return false;
        }
        public void set(){
          CleanArgs.cleanCanceller.set();
          pocancelled.b = true;
        }
        public void reset(){
          
        }
      };
      progressMonitor = new ProgressTools.MProgressMonitorHolder(cleanpo,"Clean3D progress",cancelAdapter);
    }
    final Object ret = runModfunc(orig,ORIG,opts,progressMonitor,pmgiven);
    // The holder is closed only when runModfunc returns normally; if it throws, this line is not
    // reached.
    if(progressMonitor!=null){
      progressMonitor.close();
    }
    return ret;
  }
  
  
  /**
   * Prints the cause and then throws, so a caller's code after this call runs only if the
   * exception is caught locally.
   */
  private void reportOptionError(String cause){
    System.err.println("ERROR IN OPTIONS: "+cause);
    throw new UnsupportedOperationException(cause);
  }
  
  /**
   * Handles [diversity]: its single float argument, at least 0.1, becomes
   * CleanArgs.OPT_FINALSTEP_MINRMSD. No argument or an unparsable one throws through
   * reportOptionError. With more than one argument, the first value is stored before the error is
   * thrown.
   */
  private void processOptionDiversity(int ca,debugPrintout debug,String arg1s){
    if(ca==0){
      reportOptionError("No diversity limit given for option [diversity]. Use a float not smaller than 0.1");
      return;
    }
  
  try{
      double d = Double.parseDouble(arg1s);
      if(d<0.1)
        reportOptionError("Given diversity limit "+d+" is less than 0.1. Use a float not smaller than 0.1");
      CleanArgs.OPT_FINALSTEP_MINRMSD = d;
      if(CleanArgs.doVerbose()){
        CleanArgs.verbose("Diversity limit set to "+d);
      }
    }catch (Exception e){
      reportOptionError("Unable to parse diversity limit \""+arg1s+"\"");
    }
    if(ca>1)
      reportOptionError("More than 1 argument given for option [diversity].");
  }
  
  /**
   * Handles [L]: the first argument is an index into CleanArgs.OPT_LIMITS_NAMES and becomes
   * OPT_LIMITS_FINALOPT, the limit used by the final Dreiding optimization. Extra arguments only
   * print a warning.
   */
  private void processOptionL(int ca,debugPrintout debug,String arg1s){
    if(ca==0){
      reportOptionError("No optimization limit given for option [L]. Use an integer between 0 and "+CleanArgs.OPT_LIMITS_NAMES.length);
      return;
    }
    if(arg1s!=""){
      try{
        int j=Integer.parseInt(arg1s);
        if(j<0||j>=CleanArgs.OPT_LIMITS_NAMES.length)
          reportOptionError("Invalid optimization limit. Use an integer between 0 and "+CleanArgs.OPT_LIMITS_NAMES.length);
        CleanArgs.OPT_LIMITS_FINALOPT = j;
      }catch(Exception e){
        reportOptionError("Unable to parse optimization limit. Use an integer between 0 and "+CleanArgs.OPT_LIMITS_NAMES.length);
        return;
      }
    }//arg1s!=""
      
    if(ca>1)
      System.err.println("More than 1 argument given for option [L]. Only the first will be processed.");
  }
  
  /**
   * Handles [c]. The first argument picks the cleaner (0 simple, 1 Minkowski, 2 none, 3 new, as
   * the summary below names them). An optional second argument, 0 or 1, sets whether structures
   * that are already 3D are skipped. For example "c 3 1" selects cleaner 3 and cleans only non-3D
   * input. An empty or other first argument throws.
   */
  private void processOptionC(int ca,debugPrintout debug,String arg1s,String arg2s){
    if(arg1s.equalsIgnoreCase("0")){
      CleanArgs.OPT_CLEAN_CLEANERTOUSE = 0;
    }else if(arg1s.equalsIgnoreCase("1")){
      System.err.println("WARNING! Using old cleaner not recommended.");
      CleanArgs.OPT_CLEAN_CLEANERTOUSE = 1;
    }else if(arg1s.equalsIgnoreCase("2")){
      CleanArgs.OPT_CLEAN_CLEANERTOUSE = 2;
    }else  if(arg1s.equalsIgnoreCase("3")){
      CleanArgs.OPT_CLEAN_CLEANERTOUSE = 3;
    }else{
      reportOptionError("Missing or invalid cleaner selection in option [c]. Use 0,1,2 or 3");
    }
    if(ca>1){//2. parameter: only clean non3D?
      if(arg2s.equalsIgnoreCase("0"))
        CleanArgs.OPT_CLEAN_SKIP3D = false;
      else if(arg2s.equalsIgnoreCase("1"))
        CleanArgs.OPT_CLEAN_SKIP3D = true;
      else
        reportOptionError("Invalind second parameter (skip clean for 3D structures) in option [c]. Use 0 or 1");
    }
    if(ca>2)
      reportOptionError("Too many parameters for option [c].");
    
    String s = "[c] Cleaner to use: ";
    switch(CleanArgs.OPT_CLEAN_CLEANERTOUSE){
      case 0: s += "Simple"; break;
      case 1: s += "Minkowski"; break;
      case 2: s += "None"; break;
      case 3: s += "New"; break;
    }//switch
    // The skip setting is reported only when a cleaner actually runs.
    if(CleanArgs.OPT_CLEAN_CLEANERTOUSE!=2)
      s += " for "+(CleanArgs.OPT_CLEAN_SKIP3D?"non-3D":"All");
    if(debug!=null){
      debug.println(s);
    }//debug!=null
    if(CleanArgs.doVerbose()){
      CleanArgs.verbose(s);
    }
  }
  
  
  /**
   * Handles the options that have their own method ([c], [l], [diversity], any case) and returns
   * true if it took one; runModfunc matches every other command itself. opt[0] is the command name
   * and the remaining entries are its arguments.
   */
  private boolean processOption(String[] opt,debugPrintout debug){
    final String co = opt.length>0?opt[0]:""; //command (without dash)
    final int ca    = opt.length-1; //command argument count
  final String arg1s = ca>=1?opt[1]:"";
    final String arg2s = ca>=2?opt[2]:"";
    final String arg3s = ca>=3?opt[3]:"";
    final String arg4s = ca>=4?opt[4]:"";
    final String arg5s = ca>=5?opt[5]:"";
    
    if(co.equalsIgnoreCase("c")){processOptionC(ca,debug,arg1s,arg2s);return true;}
    if(co.equalsIgnoreCase("l")){processOptionL(ca,debug,arg1s);return true;}
    if(co.equalsIgnoreCase("diversity")){processOptionDiversity(ca,debug,arg1s);return true;}
    return false;
  }
  
  /**
   * Does the whole clean for one call: parses options, picks the cleaner, runs it, then
   * post-processes orig in place and returns it. paramIters starts with one default CleanParams.
   * lastParams always refers to the entry that per-set options such as [acceptfault] and [fm]
   * change.
   */
  private Object runModfunc(Molecule orig,MoleculeGraph ORIG,String opts,ProgressMonitor progressMonitor,boolean pmgiven){
    FuseBuilder.CleanParams lastParams = new FuseBuilder.CleanParams();
    myList paramIters = new myList(10);
    paramIters.add(lastParams);
    
    
    // An option string that starts with 'h' or contains '?' prints the help text; processing then
    // continues as usual.
    if(opts.length()>0&&(opts.charAt(0)=='h'||opts.indexOf('?')>=0))//help requested
      System.err.println(CleanArgs.getHelpMessage(lastParams));
    
    // Each row is one option: the command name followed by its argument strings.
    String[][] /* C3D parameter command name+list of strings*/  opt = TextUtils.tokenizeOptions(opts,null);//2nd arg: debug object reference for direct tokenizeOptions debug printout
    Tracer.checkTracehelp(opt);
    
    // [debug] is only warned about here; the main loop later passes over it.
    for(int i=0;i<opt.length;i++){
      if(opt[i].length>=1&&opt[i][0].equalsIgnoreCase("debug")  )
        System.err.println("Using [debug] not supported more, use option [trace] instead.");
    }
    
    // Tracing is set up before the main option loop so that its debug printer is available while
    // the other options are handled; only the first [trace] option is used.
    for(int i=0;i<opt.length;i++){
     if(opt[i].length>=1&&opt[i][0].equalsIgnoreCase("trace")  ){
        if(disableDevelFeatures){
          System.err.println("Trace feature disabled.");
        }else{
          CleanArgs.cltracer = new Tracer();
          CleanArgs.cltracer.parseOptionParameters(opt[i]);
          final debugPrintout debug = CleanArgs.getDebug();
          if(debug!=null){
            debug.incLevel("modfunc() arguments");
            debug.printB("Option string:");
            debug.println(opts);
            TextUtils.tokenizeOptions(opts,debug);
            debug.decLevel();
          }//if(debug!=null)
        }//trace 
        break;
      }//trace enable
    }//for i
    
    // When the tracer actually prints, noCleanReinvoke is set for the rest of this run.
    debugPrintout debug = CleanArgs.getDebug();
    if(debug!=null&&debug.getWillPrint()){
      System.err.println("WARNING: Clean reentry disabled");
      noCleanReinvoke = true;
    }
    boolean cleanStrategySet = false;
    
    //argument process
    DiagModules diag=null;
    if(debug!=null)
      debug.incLevel("Process options");

    // Main option loop. Commands not taken by processOption are matched here, some
    // case-sensitively (S, P, diag, CPminmet, CPeps, CPonet, CPfragmulti, UInochoose) and the rest
    // in any case. Unknown commands only print a message.
    for(int optIdx=0;optIdx<opt.length;optIdx++){
      final String co = opt[optIdx].length>0?opt[optIdx][0]:""; //command (without dash)
      final int ca    = opt[optIdx].length-1; //command argument count
      String arg1s = ca>=1?opt[optIdx][1]:"";
      final String arg2s = ca>=2?opt[optIdx][2]:"";
      final String arg3s = ca>=3?opt[optIdx][3]:"";
      final String arg4s = ca>=4?opt[optIdx][4]:"";
      final String arg5s = ca>=5?opt[optIdx][5]:"";
      
      final boolean commandProcessed = processOption(opt[optIdx],debug);
      if(!commandProcessed){
          // [S] picks a clean strategy by number or name. setCleanStrategy may append CleanParams
          // entries, so lastParams is moved to the new last entry afterwards. An invalid name
          // leaves cleanStrategySet false, so the default strategy can still be applied after the
          // loop.
          if(co.equals("S")){
          if(arg1s.equals("0")){
            cleanStrategySet = true;setCleanStrategy(0,paramIters,debug);
          }else if(arg1s.equals("1")||arg1s.equals("fast")){
            setCleanStrategy(1,paramIters,debug); cleanStrategySet = true;
          }else if(arg1s.equals("2")||arg1s.equals("nofaulty")){
            cleanStrategySet = true;setCleanStrategy(2,paramIters,debug);
          }else if(arg1s.equals("3")||arg1s.equals("fine")){
            setCleanStrategy(3,paramIters,debug);cleanStrategySet = true;
          }else if(arg1s.equals("4")||arg1s.equals("conformers")){
            setCleanStrategy(4,paramIters,debug);cleanStrategySet = true;
          }else if(arg1s.equals("5")){
            cleanStrategySet = true;setCleanStrategy(5,paramIters,debug);
          }else{
            System.err.println("Invalid clean strategy: "+arg1s);
            System.err.println("Default strategy will be used");
          }//else
          lastParams = (FuseBuilder.CleanParams)paramIters.get(paramIters.size()-1);
        }else if(co.equalsIgnoreCase("nolookup")){
          CleanArgs.OPT_CLEAN_SKIPDBLOOKUP = true;
        }else if(co.equals("P")){ //EXPORT FAILED
          if(arg1s.length()>0)
            OPT_DEBUG_EXPORTFAILED = arg1s;
          else
            OPT_DEBUG_EXPORTFAILED = null;
          if(OPT_DEBUG_EXPORTFAILED==null){
            if(debug!=null){
              debug.println("[P]{} Disable export faileds");
            }//debug!=null
          }else{
            if(debug!=null){
              debug.println("[P]{"+OPT_DEBUG_EXPORTFAILED+"} Export faileds");
            }//debug!=null
          }//else exportfaileds
        }else if(co.equalsIgnoreCase("debug")||co.equalsIgnoreCase("trace")){
          //processed earlier!
        }else if(co.equals("diag")){
          // A diagnostics object turns the whole call into a diagnostic run: after the loop it is
          // invoked and runModfunc returns null without cleaning.
          diag = new DiagModules(opt[optIdx],orig);
        }else if(co.equalsIgnoreCase("v")){
          // Each [v] raises verbosity by one and each [vv] by two, so "v vv" gives level 3.
          CleanArgs.verboseLevel++;
          CleanArgs.verbose("Verbose level="+CleanArgs.verboseLevel);
        }else if(co.equalsIgnoreCase("vv")){
          CleanArgs.verboseLevel+=2;
          CleanArgs.verbose("Verbose level="+CleanArgs.verboseLevel);
        }else if(co.equalsIgnoreCase("hyperfine")){
          CleanArgs.OPT_FRAGCLEAN_HYPERFINE = true;
        }else if(co.equalsIgnoreCase("skipbuild")){
          OPT_DEBUG_SKIPBUILD = true;
          if(debug!=null){
            debug.println("[skipbuild] Skip build steps.");
          }
          
        }else if(co.equalsIgnoreCase("sames")){
          OPT_DEBUG_SAMESUFFIX = arg1s;
          System.err.println("Same structures with short clip will be writen.");
        }else if(co.equalsIgnoreCase("paramlog")){
          OPT_DEBUG_BUILDPARAMLOG = true;
          if(arg1s!="")
            OPT_DEBUG_PARAMLOGPREFIX = arg1s;
          if(debug!=null)
            debug.println("[paramlog] Build parameter log. Prefix: "+OPT_DEBUG_PARAMLOGPREFIX);
          
        }else if(co.equalsIgnoreCase("hydrogenize")){
          OPT_hydrogenize = true;
          if(debug!=null)
            debug.println("[hydrogenize] Hydrogenize after clean");
        }else if(co.equalsIgnoreCase("prehydrogenize")){
          CleanArgs.OPT_CLEAN_PREHYDROGENIZE = true;
          if(debug!=null)
            debug.println("[prehydrogenize] Hydrogenize before clean");
        }else if(co.equalsIgnoreCase("timestamp")){
          // Creating the stoppers lets the build steps time themselves; without [timestamp] they
          // stay null and no lap times are recorded.
          OPT_storetimestamps = true;
          OPT_stopper_equivalences             = new Stopper(false);
          OPT_stopper_Buildsequence_construct  = new Stopper(false);
          OPT_stopper_Fusebuilder_makecoords   = new Stopper(false);
          OPT_stopper_Fragclean_FFFaftercheck  = new Stopper(false);
          OPT_stopper_MD                       = new Stopper(false);
          OPT_stopper_Optimization             = new Stopper(false);
          OPT_stopper_OAtrigger                = new Stopper(false);
          
          
          
          if(debug!=null)
            debug.println("[timestamp] Store timestamps");
        }else if(co.equalsIgnoreCase("timelimit")){
          try{
            // The argument is in seconds: "timelimit 30" gives 30000 ms, and 0 means no timeout
            // unless a progress monitor is given. On a parse error the limit is 0 but
            // OPT_timelimit_given stays false, so a default limit is chosen later.
            OPT_timelimit = Long.parseLong(arg1s)*1000L;
            OPT_timelimit_given = true;
          }catch(Exception e){
            System.err.println("Cannot read timelimit from "+arg1s+". Defaults will be used.");
            OPT_timelimit = 0L;
          }
          if(debug!=null)
            debug.println("[timelimit] Use time limit "+OPT_timelimit);
        }else if(co.equalsIgnoreCase("writeconfs")){
          OPT_DEBUG_WRITEFINALS = true;
          if(arg1s!="")
            OPT_DEBUG_FINALSFILEPREFIX = arg1s;

          if(debug!=null)
            debug.println("[writeconfs] Write final conformers. Prefix: "+OPT_DEBUG_FINALSFILEPREFIX);
        }else if(co.equalsIgnoreCase("ca")){
          // [ca] turns on conformer output, applies strategy 5 to the current last parameter set,
          // and reads up to two counts, reported and expected. A reported count below 1 becomes
          // 1073741823, (1<<30)-1, meaning all conformers. An expected count below 1 falls back to
          // the reported one. "ca 10" sets both to 10; "ca 10 20" reports 10 and expects 20.
          OPT_fillMolWithConformers = true;
          if(debug!=null)
            debug.println("[ca] Fill molecule property with conformational analysis info.");
          cleanStrategySet = true;
          setCleanStrategy(5,paramIters,debug);
          if(arg1s.length()!=0){
            try{
              reportedConformerCount = Integer.parseInt(arg1s);
              if(reportedConformerCount < 1){
                reportedConformerCount = (1<<30)-1;
                System.err.println("Warning! Generate ALL conformers. This can run out of memory!");
              }
              expectedConformerCount = reportedConformerCount;
            }catch(Exception e){
              System.err.println("ERROR: Cannot parse reported conformer count \""+arg1s+"\" for option [ca] ");
            }
          }
          if(arg2s.length()!=0){
            try{
              expectedConformerCount = Integer.parseInt(arg2s);
              if(expectedConformerCount < 1)
                expectedConformerCount = reportedConformerCount;
            }catch(Exception e){
              System.err.println("ERROR: Cannot parse expected conformer count \""+arg2s+"\" for option [ca] ");
            }
          }
        }else if(co.equalsIgnoreCase("o")){ //OPTIMIZATION
          // When the next option row's command is D, it is taken as this option's first argument
          // and the loop skips that row.
          if(optIdx<opt.length-1){
            final String cn = (opt[optIdx+1].length>0&&co.equalsIgnoreCase("o"))?opt[optIdx+1][0]:"";
            if(cn.equalsIgnoreCase("D")){ //[O D]
              arg1s = cn;
              optIdx++;
            }
          }
          
          if(arg1s.equalsIgnoreCase("0")||arg1s.equals("D")){
            if(debug!=null)
              debug.println("O0 and OD are kept for compatibility reasons");
          }else{
            // "o 1" enables the Dreiding optimization after clean, and a second argument 1 prints
            // energies. A third argument sets the optimization limit if it is a valid index into
            // OPT_LIMITS_NAMES and is ignored otherwise. For example "o 1 1 2" optimizes, prints
            // energies and uses limit index 2.
            if(arg1s.equalsIgnoreCase("1"))
              OPT_optimization = 1;
            if(arg2s.equalsIgnoreCase("1"))
              OPT_CALCENERGY = true;
            if(arg3s!=""){
              try{
                final int j=Integer.parseInt(arg3s);
                if(j>=0 && j<CleanArgs.OPT_LIMITS_NAMES.length)                
                  CleanArgs.OPT_LIMITS_FINALOPT = j;
              }catch (Exception e){}
            }
            
            if(debug!=null)
              debug.println(
                "[o] Optimization to use: "+(OPT_optimization==0?"No":"Dreiding")+
                " Calc energy: "+OPT_CALCENERGY+
                " Limit: "+CleanArgs.OPT_LIMITS_FINALOPT+
                " ("+CleanArgs.OPT_LIMITS_NAMES[CleanArgs.OPT_LIMITS_FINALOPT]+")"
              );
          }
            
        }else if(co.equalsIgnoreCase("E")){
          // [E] stores the summed Dreiding energy, or a failure marker, as the Energy property.
          OPT_STOREENERGY = true;
          if(debug!=null){
            debug.println("[E] Store Dreiding energy in SDF property");
          }//debug!=null
          
        }else if(co.equals("CPminmet")){
          // A bad number leaves the previous value in place and prints a message.
          try{
            final double d = Double.parseDouble(arg1s);
            OPT_CP_MINMET = d;
            if(debug!=null){
              debug.println("[CPminmet] OPT_CP_MINMET="+OPT_CP_MINMET);
            }
          }catch (Exception e){
            if(debug!=null)
              debug.println("[CPminmet] parse error.");
            System.err.println("Bad [CPminmet] argumantum.");
          }
        }else if(co.equals("CPeps")){
          try{
            final double d = Double.parseDouble(arg1s);
            OPT_CP_EPS = d;
            if(debug!=null){
              debug.println("[CPeps] OPT_CP_EPS="+OPT_CP_EPS);
            }
          }catch (Exception e){
            if(debug!=null)
              debug.println("[CPeps] parse error.");
            System.err.println("Bad [CPeps] argumantum.");
          }
          
        }else if(co.equals("CPonet")){
          // Boolean.valueOf gives true only for "true" in any case; anything else, including no
          // argument, gives false.
          final boolean b = Boolean.valueOf(arg1s).booleanValue();
          OPT_CP_ONETORSION = b;
          if(debug!=null){
            debug.println("[CPonet] OPT_CP_ONETORSION="+OPT_CP_ONETORSION);
          }
        }else if(co.equalsIgnoreCase("nextparamset")||co.equalsIgnoreCase("np")){
          // [nextparamset] or [np] appends a copy of the current parameters. Later per-set options
          // change only this copy, which startClean2 tries after the earlier sets fail.
          lastParams = (FuseBuilder.CleanParams) lastParams.clone();
          paramIters.add(lastParams);
          if(debug!=null){
            debug.println("[nextparamset] Parameter list new item");
          }
        }else if(co.equalsIgnoreCase("acceptfault")){
          // Sets ACCEPT_STEREO_NOK on the current parameter set only.
          lastParams.ACCEPT_STEREO_NOK = true;
          if(debug!=null){
            debug.println("[acceptfault] Accept any structure generated");
          }
        }else if(co.equals("CPfragmulti")||co.equalsIgnoreCase("fm")){
          // The first [fm] argument sets all three multiplicities, the second overrides the two
          // ring values, and the third only the ring-before-close value; MAX is their maximum. "fm
          // 3 9" gives chain 3, ring 9, ring-before-close 9 and max 9. A non-integer argument
          // throws NumberFormatException out of runModfunc.
          if(ca>=1) {
            int ii = Integer.parseInt(opt[optIdx][1]);
            lastParams.OPT_CP_FRAGMULTI_CHAIN = ii;
            lastParams.OPT_CP_FRAGMULTI_RING = ii;
            lastParams.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = ii;
          }
          if(ca>=2) {
            int ii = Integer.parseInt(opt[optIdx][2]);
            lastParams.OPT_CP_FRAGMULTI_RING = ii;
            lastParams.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = ii;
          }
          if(ca>=3) {
            int ii = Integer.parseInt(opt[optIdx][3]);
            lastParams.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = ii;
          }
          lastParams.OPT_CP_FRAGMULTI_MAX = Math.max(lastParams.OPT_CP_FRAGMULTI_CHAIN,Math.max(lastParams.OPT_CP_FRAGMULTI_RING,lastParams.OPT_CP_FRAGMULTI_RINGBEFORECLOSE));
          if(debug!=null){
            debug.println("[CPfragmulti]");
            debug.println("    OPT_CP_FRAGMULTI_CHAIN="+lastParams.OPT_CP_FRAGMULTI_CHAIN);
            debug.println("    OPT_CP_FRAGMULTI_RING="+lastParams.OPT_CP_FRAGMULTI_RING);
            debug.println("    OPT_CP_FRAGMULTI_RINGBEFORECLOSE="+lastParams.OPT_CP_FRAGMULTI_RINGBEFORECLOSE);
          }
        }else if(co.equals("UInochoose")){
          // As with CPonet, only "true" in any case turns the flag on.
          final boolean b = Boolean.valueOf(arg1s).booleanValue();
          OPT_UI_NOCHOOSERDIALOG = b;
          if(debug!=null){
            debug.println("[UInochoose] OPT_UI_NOCHOOSERDIALOG="+OPT_UI_NOCHOOSERDIALOG);
          }

        }else{
          System.err.println("Unknown Clean3D option: "+co);
        }
      }//else standard command
    }//for
    if(debug!=null)
      debug.decLevel(); 

    
    if(CleanArgs.verboseLevel>0){
      CleanArgs.verbose("Options: "+opts);
    }//verbose
    // With no [S] or [ca] strategy and cleaner 0 selected, strategy 1 is applied as the default.
    if(!cleanStrategySet&&CleanArgs.OPT_CLEAN_CLEANERTOUSE==0)//no pre selected
      setCleanStrategy(1,paramIters,debug);
    
    //original saves
    orig_clone = orig;
    

    
    //diagnostic modules
    if(diag!=null){
      // Diagnostics run instead of cleaning. Exceptions only go to the tracer, and the method
      // returns null after closing it and clearing noCleanReinvoke.
      try{
        diag.setLookup(!CleanArgs.OPT_CLEAN_SKIPDBLOOKUP);
        diag.invoke();
      }catch (Exception e) {
        if(CleanArgs.cltracer!=null)
          CleanArgs.cltracer.reportException(e);
      }
      if(CleanArgs.cltracer!=null)
        CleanArgs.cltracer.close();
      noCleanReinvoke = false;
      return null;
    }
    
    //select to clean or not
    boolean automaticPrehydrogenize = (CleanArgs.OPT_CLEAN_CLEANERTOUSE==3)&&(!CleanArgs.OPT_CLEAN_PREHYDROGENIZE); //automatically hydrogenize if new cleaner requested and no explicit prehydrogenize
    if(CleanArgs.OPT_CLEAN_CLEANERTOUSE==3)
      CleanArgs.OPT_DOPROGRESSBAR_HACK = true;
    
    // toClean is false for cleaner 2. With the skip-3D setting it is false only when the molecule
    // is 3D and every fragment passes checkGeometry. Otherwise cleaning runs.
    boolean toClean=true;
    if(CleanArgs.OPT_CLEAN_CLEANERTOUSE==2) toClean = false;
    else if(CleanArgs.OPT_CLEAN_SKIP3D){ //if 3D check
      if(orig.getDim()!=3||(!checkGeometry(orig)) ){
        toClean = true;
      }else{
        toClean = false;
      }
    }//toClean select
    // Temporary hydrogens are added only for cleaner 3 without an explicit [prehydrogenize], which
    // keeps its hydrogens, and only when cleaning actually runs.
    if(!toClean) automaticPrehydrogenize = false;
    
    if(CleanArgs.doVerbose()){
      CleanArgs.verbose("Cleaner to use="+CleanArgs.OPT_CLEAN_CLEANERTOUSE+" toClean="+toClean);
    }//verbose
   
    
    
    //clone saves and dimension seals on surviving action only
      int addedHcount = 0;
      // The failure export prints a copy taken here, before anything changes, and the molecule's
      // dimension is then reset to 0 before new coordinates are built.
      if(toClean){
        orig_clone = new Molecule();
        orig.clonecopy(orig_clone);
        orig.getDim();
        orig.setDim(0);
        addedHcount = 0;
      }
      
      
      //prehydrogenize
      if(CleanArgs.OPT_CLEAN_PREHYDROGENIZE||automaticPrehydrogenize){
        if(CleanArgs.doVerbose()){
          CleanArgs.verbose("Add H atoms");
        }//verbose
        if(orig_clone==null){
          orig_clone = new Molecule();
          orig.clonecopy(orig_clone);
        }
        // addedHcount is the atom count after hydrogenize minus the count before; 10 atoms growing
        // to 22 gives 12. The post-clean step removes that many atoms. Any stored conformer data
        // is invalidated, with a warning if some was present.
        addedHcount = -orig.getAtomCount();
        orig.hydrogenize(true);
        addedHcount += orig.getAtomCount();
        if(ConformersDescriptor.check(orig))
          System.err.println("WARNING! Remove conformers descriptor in prehydrogenize step");
        ConformersDescriptor.invalidate(orig);
        
        if(debug!=null)
          debug.println("Prehydrogenize done.");
        
      }//hydrogenize if prehydrogenize
    
    boolean noCleanFailedOccured = true;
    
    if(debug!=null)                    debug.println("Start clean");
    try{
      if(debug!=null)                    debug.printHR();
      long cleanstarttime = 0L;
      if(OPT_storetimestamps){
        cleanstarttime = System.currentTimeMillis();
        addTimestampItem("TIMESTAMP_beforeclean",cleanstarttime);
      }
      
      // Default limits when none was given: 7200000 ms (2 hours) with a tracer, 300000 ms (5
      // minutes) for conformer output, and 120000 ms (2 minutes) otherwise.
      if(!OPT_timelimit_given){
        if(CleanArgs.cltracer!=null){
          OPT_timelimit = 7200000L;
        }else{
          if(OPT_fillMolWithConformers)
            OPT_timelimit = 300000L;
          else
            OPT_timelimit = 120000L;
        }
      }
      // A canceller is installed when there is a limit or a monitor; the cleaners and the later
      // failure and energy checks read it through CleanArgs.cleanCanceller.
      if(OPT_timelimit!=0L || progressMonitor!=null) {
        CleanArgs.cleanCanceller = new TimeoutCancellerImpl(OPT_timelimit);
        if((CleanArgs.OPT_CLEAN_CLEANERTOUSE==3) && progressMonitor!=null){
          // For cleaner 3 with a monitor, the canceller pings this callback. The first call sets
          // the bar to 10^7 units, and each later call moves cur 0.2 percent of the remaining
          // distance toward max, so the bar creeps ever closer to the end. After 100 pings cur is
          // about 18 percent of max, and after 600 pings about 70 percent.
          final CallbackIface cb = new CallbackIface(){
            boolean inited = false;
            double max=1.0E7;
            double cur=0;
            public Object callback(String method, Object arg) {
              if(!inited){
                progressMonitor.init((int)max);
                inited = true;
              }else{
                cur += (max-cur)*0.002;
                if(cur>max) cur=max;
              }
              progressMonitor.set((int)cur);
              return null;
            }//callback new
          };
          ((TimeoutCancellerImpl)CleanArgs.cleanCanceller).setPing100ms(cb);
        }//new progress bar
      }
      if(toClean){
        //the clean process itself
        if(CleanArgs.doVerbose()){
          CleanArgs.verbose("Clean required");
        }//verbose
        if(debug!=null)                    debug.println("Clean required.");
        
        // The tracer switches to task 2, and the debug printer is fetched again so that later
        // messages go to the printer for that task.
        if(CleanArgs.cltracer!=null){
          CleanArgs.cltracer.changeTaskID(2);
          debug = CleanArgs.getDebug(); //repoll
        }//cltracer
          
        
          // Cleaner 0 runs startClean2 per fragment, cleaner 1 runs MinkowskiBuilder and leaves
          // noCleanFailedOccured true, and cleaner 3 runs FragClean with the conformer settings.
          if(CleanArgs.OPT_CLEAN_CLEANERTOUSE == 0){
            if(debug!=null)
              debug.println("Invoke new cleaner - startClean2()");
            noCleanFailedOccured = startClean2(paramIters,progressMonitor,orig);
            if(debug!=null)
              debug.println("startClean2() returned");
          }else if(CleanArgs.OPT_CLEAN_CLEANERTOUSE == 1){
            //clean not skip
            if(debug!=null){
              debug.println("Invoke old cleaner");
              debug.printBC("Invoke MinkowskiBuildera constructor");
            }
            final MinkowskiBuilder mb = new MinkowskiBuilder(debug==null?new debugPrintout():debug,molfrag,OPT_TO_USE,orig,ORIG,disableDevelFeatures);
            
            if(debug!=null)
              debug.printBC("Invoke startClean");
            mb.startClean(progressMonitor);
            if(debug!=null)
              debug.printBC("startClean returned.");
          }else if(CleanArgs.OPT_CLEAN_CLEANERTOUSE == 3){
            if(debug!=null)
              debug.println("Invoke fragment cleaner");
            //do licence test
            final String n = ((classConformerPlugin == null) ? (classConformerPlugin = classForName("beldetia.marvin.calculations.ConformerPlugin")) : classConformerPlugin).getName();
            if(!pmgiven&&!LicenseManager.get().checkLicense(n)){
              if(reportedConformerCount!=1&&OPT_fillMolWithConformers){
                System.err.println("Error! License not set for "+n);
                System.err.println("Only the lowest energy found conformer will be given back.");
                reportedConformerCount = 1;
              }
            }
            
            noCleanFailedOccured = FragClean.startClean(
              orig,     //input molecule
              paramIters, //parameters to use
              null,
              !CleanArgs.OPT_CLEAN_SKIPDBLOOKUP,    //db lookup
              OPT_fillMolWithConformers,
              expectedConformerCount,
              reportedConformerCount,
              OPT_killflags,
              OPT_DEBUG_WRITEFINALS,
              OPT_DEBUG_FINALSFILEPREFIX
            );
            
            if(debug!=null)
              debug.println("Fragment cleaner returned");
          }
          // A failure is reported only if neither the host monitor nor the canceller cancelled the
          // run, so timeouts and user cancels stay quiet. The pre-clean copy is printed in the
          // chosen export format.
          if((!noCleanFailedOccured) && (pocancelled.b == false) &&
            ((CleanArgs.cleanCanceller == null)||(!CleanArgs.cleanCanceller.isCancelled())) ){
            System.err.println("Clean failed.");
            if(OPT_DEBUG_EXPORTFAILED!=null) {
              try {
                System.err.println(orig_clone.toFormat(OPT_DEBUG_EXPORTFAILED));
              }catch (Exception e){
                System.err.println("Structure print failed.");
                if(e.getMessage()!=null){
                  System.err.println("Exception: "+e.getMessage());
                  e.printStackTrace();
                }
              }
            }//OPT_DEBUG_EXPORTFAILED!=null
          }
      }//toClean
      
      // Strips the temporary hydrogens by removing the last addedHcount atoms, which takes the
      // added atoms to sit at the end of the atom list. Stored conformers are rebuilt from only
      // the coordinate rows of the remaining atoms, plus the old energies. With 22 atoms of which
      // 12 were added, rows 0 to 9 are kept.
      if(automaticPrehydrogenize&&addedHcount>0){
        if(CleanArgs.doVerbose()){
          CleanArgs.verbose("Remove temporary H atoms");
        }//verbose
        final Molecule cm = new Molecule();
        orig.clonecopy(cm);
        ConformersDescriptor cd = ConformersDescriptor.getConformersDescriptor(orig,true);
        double[][][] oc = null;
        double[][] oe = null;
        
        if(cd!=null){
          oc = cd.getCoords();
          oe = cd.getEnergy();
          ConformersDescriptor.invalidate(orig);
        }
        
        
        for(int idx=0;idx<addedHcount;idx++){
          orig.removeNode(orig.getAtomCount()-1);
        }
        
        if(cd!=null){
          final double[][][] ne = new double[orig.getAtomCount()][][];
          
          for(int idx=0;idx<ne.length;idx++)
            ne[idx] = oc[idx];
            
          final ConformersDescriptor nd = new ConformersDescriptor(orig);
          nd.setCoords(ne);
          nd.setEnergy(oe);
          nd.storeInSourceStructure();
        }//conformers
       } 
      // Adds the total clean time, the lap time of each started stopper and the JVM's total
      // memory, then writes all pairs into the molecule's properties.
      if(OPT_storetimestamps){
        final long cleanstoptime = System.currentTimeMillis();
        addTimestampItem("TIMESTAMP_afterclean",cleanstoptime);
        addTimestampItem("CLEAN3D_time",cleanstoptime-cleanstarttime);
        if( (OPT_stopper_equivalences             != null) && OPT_stopper_equivalences            .isStartInvoked() )
          addTimestampItem("CLEAN3D_eqtime",OPT_stopper_equivalences.laptime());
        if( (OPT_stopper_Buildsequence_construct  != null) && OPT_stopper_Buildsequence_construct .isStartInvoked() )
          addTimestampItem("CLEAN3D_buildseq_construct",OPT_stopper_Buildsequence_construct.laptime());
        if( (OPT_stopper_Fusebuilder_makecoords   != null) && OPT_stopper_Fusebuilder_makecoords  .isStartInvoked() )
          addTimestampItem("CLEAN3D_fusebuilder_makecoords",OPT_stopper_Fusebuilder_makecoords.laptime());
        if( (OPT_stopper_Fragclean_FFFaftercheck  != null) && OPT_stopper_Fragclean_FFFaftercheck .isStartInvoked() )
          addTimestampItem("CLEAN3D_fragclean_fffaftercheck",OPT_stopper_Fragclean_FFFaftercheck.laptime());
        if( (OPT_stopper_MD                       != null) && OPT_stopper_MD                      .isStartInvoked() )
          addTimestampItem("CLEAN3D_MD",OPT_stopper_MD.laptime());
        if( (OPT_stopper_Optimization             != null) && OPT_stopper_Optimization            .isStartInvoked() )
          addTimestampItem("CLEAN3D_Optimization",OPT_stopper_Optimization.laptime());
        if( (OPT_stopper_OAtrigger                != null) && OPT_stopper_OAtrigger               .isStartInvoked() )
          addTimestampItem("CLEAN3D_OAtrigger",OPT_stopper_OAtrigger.laptime()); 
          
        addTimestampItem("CLEAND3D_TotalMemory_after_clean",Runtime.getRuntime().totalMemory());
        storeTimestampVector(orig);
      }//storetimestamps

      // Stored conformers are invalidated before hydrogens are added to the result, with a warning
      // if any were present.
      if(OPT_hydrogenize){
        if(ConformersDescriptor.check(orig))
          System.err.println("WARNING! Remove conformers descriptor in hydrogenize step");
        ConformersDescriptor.invalidate(orig);
        orig.hydrogenize(true);
          
        if(debug!=null)
          debug.println("Hydrogenize done.");
      }//hydrogenize
      // "o 1" runs a Dreiding optimization using the OPT_LIMITS_VALUES entry at the chosen limit
      // index.
      if(OPT_optimization==1){
        if(CleanArgs.doVerbose()){
          CleanArgs.verbose("Invoke optimization");
        }//verbose
        if(debug!=null)
          debug.incLevel("Invoke Dreiding");
        optimizeDreiding(CleanArgs.OPT_LIMITS_VALUES[CleanArgs.OPT_LIMITS_FINALOPT],orig);
        if(debug!=null)
          debug.decLevel();
      }//optimization
      
      
      
      // Energy is computed only after a successful clean; after a failure the sum stays 0. In that
      // case [E] stores CLEAN3D_ABORTED if the canceller fired and CLEAN3D_FAILED otherwise. A
      // stored energy is rounded to two decimals: a sum of 123.4567 becomes 123.46.
      if(OPT_CALCENERGY||OPT_STOREENERGY){
        if(CleanArgs.doVerbose()){
          CleanArgs.verbose("Calculate Dreiding energy");
        }//verbose
        double sum = 0.0;
        if(noCleanFailedOccured){
          if(CleanArgs.cltracer!=null){
            CleanArgs.cltracer.changeTaskID(2);
            debug = CleanArgs.getDebug(); //repoll
          }//cltracer
          final double[] e = calculateDreiding(orig);
          for(int idx = 0;idx<e.length;idx++){
            sum+=e[idx];
            if(OPT_CALCENERGY)
              System.err.println("Dreiding energy for fragment "+(idx+1)+"/"+e.length+": "+e[idx]);;
          }//for idx
          if(OPT_CALCENERGY)
            System.err.println("Dreiding energy sum: "+sum);
          
        }//noerr
        if(OPT_STOREENERGY){
          if(!noCleanFailedOccured){
            if(CleanArgs.cleanCanceller!=null&&CleanArgs.cleanCanceller.isCancelled())
              orig.setProperty("Energy","CLEAN3D_ABORTED");
            else
              orig.setProperty("Energy","CLEAN3D_FAILED");
          }else orig.setProperty("Energy",""+(Math.rint(sum*100.0)/100.0));
        }
      }//calculate energy
    }catch (RuntimeException e){
      if(CleanArgs.cltracer!=null){
        CleanArgs.cltracer.reportException(e);
        CleanArgs.cltracer.close();
      }//cltracer
      noCleanReinvoke = false;
      throw e;
    }
    
    // The normal exit also closes the tracer and clears the flag so the next call can proceed.
    if(CleanArgs.cltracer!=null){
      CleanArgs.cltracer.close();
    }//cltracer
    noCleanReinvoke = false;
    return orig;
  }//modfunc
  
  
  /**
   * Fills the parameter list for a strategy, starting from its current last entry. Strategies 1 to
   * 4 write rising multiplicities 3^k into that entry and append copies; strategy 5 sets the last
   * entry to multiplicity 1; strategy 0 changes nothing. Calls add to the existing list, so
   * several [S] options stack their entries.
   */
  public void setCleanStrategy(int sn,myList paramIters,debugPrintout debug){
    if(debug!=null)
      debug.println("Set clean strategy to "+sn);
    FuseBuilder.CleanParams lastParam = (FuseBuilder.CleanParams)paramIters.get(paramIters.size()-1);
    switch (sn){
      case 0:if(debug!=null)
        debug.println("0: No strategy.");
      break;
      case 1:if(debug!=null)
        debug.println("1 (fast): default strategy");
        {
        
        CleanArgs.OPT_CLEAN_CLEANERTOUSE = 0;
        // Each pass writes i into the current last entry and then appends a copy for the next i. i
        // stays at or below 243, so a copy is appended after every pass. The result is entries for
        // 1, 3, 9, 27, 81 and 243 plus a trailing 243 copy, which is the one given
        // ACCEPT_STEREO_NOK.
        for(int i=1;i<=243;i*=3){
          lastParam.OPT_CP_FRAGMULTI_CHAIN = i;
          lastParam.OPT_CP_FRAGMULTI_RING = i;
          lastParam.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = i;
          lastParam.OPT_CP_FRAGMULTI_MAX = i;
          lastParam.ACCEPT_STEREO_NOK = false;
          if(i!=729){
            lastParam = (FuseBuilder.CleanParams)lastParam.clone();
            paramIters.add(lastParam );
          }
        }//for i
        lastParam.ACCEPT_STEREO_NOK = true;
      }
      
      break;
      case 2:if(debug!=null)
        debug.println("2 (nofaulty): default strategy with no acceptance of faulty structures");
      {
        // Yields five entries, for 3, 9, 27, 81 and 243; no copy follows the 243 entry, and none
        // accepts faulty structures.
        for(int i=3;i<=243;i*=3){
          lastParam.OPT_CP_FRAGMULTI_CHAIN = i;
          lastParam.OPT_CP_FRAGMULTI_RING = i;
          lastParam.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = i;
          lastParam.OPT_CP_FRAGMULTI_MAX = i;
          lastParam.ACCEPT_STEREO_NOK = false;
          if(i!=243){
            lastParam = (FuseBuilder.CleanParams)lastParam.clone();
            paramIters.add(lastParam );
          }
        }//for i
      }
      
      break;
      case 3:if(debug!=null)
        debug.println("3 (fine): fine search: ifnd low energy conformer");
      {
        // Yields three entries, for 27, 81 and 243.
        for(int i=27;i<=243;i*=3){
          lastParam.OPT_CP_FRAGMULTI_CHAIN = i;
          lastParam.OPT_CP_FRAGMULTI_RING = i;
          lastParam.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = i;
          lastParam.OPT_CP_FRAGMULTI_MAX = i;
          lastParam.ACCEPT_STEREO_NOK = false;
          if(i!=243){
            lastParam = (FuseBuilder.CleanParams)lastParam.clone();
            paramIters.add(lastParam );
          }
        }//for i
        
      }
      
      break;
      case 4:
        reportedConformerCount = 50;
        expectedConformerCount = 50;
        if(debug!=null)
          debug.println("4 (conformers): conformational analysis");
        // Yields entries for 81 and 243 plus a trailing copy of the 243 entry, since a copy is
        // appended after every pass; it also asks for 50 conformers.
        for(int i=81;i<=243;i*=3){
          lastParam.OPT_CP_FRAGMULTI_CHAIN = i;
          lastParam.OPT_CP_FRAGMULTI_RING = i;
          lastParam.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = i;
          lastParam.OPT_CP_FRAGMULTI_MAX = i;
          lastParam.ACCEPT_STEREO_NOK = false;
          if(i!=729){
            lastParam = (FuseBuilder.CleanParams)lastParam.clone();
            paramIters.add(lastParam );
          }
        }//for i
      
      OPT_fillMolWithConformers = true;
      break;
      case 5://fast: single fragment multiplicity
        if(debug!=null)
          debug.println("5: Fast only generation with no acceptance of faulty structures");
        lastParam.OPT_CP_FRAGMULTI_CHAIN = 1;
        lastParam.OPT_CP_FRAGMULTI_RING = 1;
        lastParam.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = 1;
        lastParam.OPT_CP_FRAGMULTI_MAX = 1;
        lastParam.ACCEPT_STEREO_NOK = false;
      break;
    }//switch
  }//setCleanStrategy
  /**
   * Returns one Dreiding energy per connected fragment, in findFrags order; an empty molecule
   * gives an empty array. It only constructs Opt3D.Dreiding and reads getEnergy, and no
   * coordinates are written back.
   */
  public static double[] calculateDreiding(Molecule orig){
    final debugPrintout debug = CleanArgs.getDebug();
    
    final CGraph[] mols = orig.findFrags((classSelectionMolecule == null) ? (classSelectionMolecule = classForName("beldetia.struc.SelectionMolecule")) : classSelectionMolecule);//molgroup->get connected fragments  
    SelectionMolecule frag = null;
    final double[] ret = new double[mols.length];
    
    for(int fragNo=0;fragNo<mols.length;fragNo++){
      frag = (SelectionMolecule)mols[fragNo];
      
      final myMolecule mol = new myMolecule(frag,debug);
      
      if(debug!=null&&debug.getWillPrint()){
        debug.incLevel("Given molecule:");
        mol.printout(debug);
        debug.decLevel();
        mol.placeApplet("Molecule");
      }
      double e = 0.0;
      if(debug!=null)    debug.incLevel("Invoke Dreiding constructor");
      final Opt3D.Dreiding ff = new Opt3D.Dreiding(mol,debug);
      if(debug!=null)    debug.decLevel();
      if(debug!=null)    debug.incLevel("Invoke Dreiding energy");
      e = ff.getEnergy();
      if(debug!=null)    debug.decLevel();
      
      if(debug!=null)  debug.println("Energy: "+e);
      ret[fragNo] = e;
    }
    return ret;
  }//calculateDreiding()
  
  
  /**
   * Optimizes each fragment of the ConformersDescriptor separately with GradOpt under the given
   * limit and stores its coordinates and energy. The descriptor then lays out the fragments and
   * writes the coordinates back into orig. A fresh debugPrintout is made when tracing is off, so
   * the debug calls below need no null checks.
   */
  void optimizeDreiding(double limit,Molecule orig){
    final debugPrintout debug = CleanArgs.getDebug()!=null?CleanArgs.getDebug():new debugPrintout();
    final ConformersDescriptor confDesc = new ConformersDescriptor(orig);
    final SelectionMolecule[] mols = confDesc.getFrags(); //molgroup->get connected fragments  
    
    
    for(int fragNo=0;fragNo<mols.length;fragNo++){
      final SelectionMolecule frag = mols[fragNo];
      
      // The myMolecule gets the printer only if the printer will print.
      final myMolecule mol = new myMolecule(frag,debug.getWillPrint()?debug:null);
      
      if(debug!=null&&debug.getWillPrint()){
        debug.incLevel("Given molecule:");
        mol.printout(debug);
        debug.decLevel();
      }
      double e = 0.0;
      debug.incLevel("Invoke MMOptimization constructor");
      final Opt3D.MMOptimization ff = new Opt3D.MMOptimization(mol,debug);
      debug.decLevel();
      debug.incLevel("Invoke Dreiding optimization");
      final Optimization o = new Optimization(ff);
      e = o.GradOpt(OPT_TO_USE,limit);
      debug.decLevel();
      debug.println("Energy: "+e);
      // Results are stored by fragment index so that placeFragments can combine them afterwards.
      confDesc.storeResults(fragNo, mol.coord, e);
    }//fragments constructing
    confDesc.placeFragments();
    confDesc.writeCoordsBack(null,OPT_killflags,false);
  }

  
  
  
  /**
   * startClean2() starts the fragmented clean.
   * @param params list of parameter objects <B>CleanParams</B>
   * @param pmon progress monitor
   * @param orig molecule to clean
   * @return true if fragment clean succeeded for all fragments
   */  
  public boolean startClean2(myList params,ProgressMonitor pmon,Molecule orig){
    boolean allOK = true;
        
    debugPrintout debug = CleanArgs.getDebug();
    if(debug!=null&&debug.getWillPrint()){
      debug.println("StartClean2() invoked");
      debug.incLevel("Parameters:");
      for(int i=0;i<params.size();i++)
        ((FuseBuilder.CleanParams)params.get(i)).printout(debug);
      debug.decLevel();
    }//if(debug!=null&&debug.getWillPrint())
 
    // Fragments come from the ConformersDescriptor, and their results are written back to orig
    // only if every fragment succeeds.
    final ConformersDescriptor confDesc = new ConformersDescriptor(orig);
    final SelectionMolecule[] mols = confDesc.getFrags(); //molgroup->get connected fragments  
    ProgressMonitor[] pmons = null;
    // The monitor is split into one sub-monitor per fragment, with the atom counts as weights
    // passed to forkPM; a 30-atom fragment gets three times the weight of a 10-atom one.
    if(pmon!=null){
      final double[] w = new double[mols.length];
      for(int i=0;i<mols.length;i++)
        w[i] = mols[i].getAtomCount();
      pmons = ProgressTools.forkPM(pmon,w,null);
      for(int i=0;i<mols.length;i++)
        pmons[i].init(1);
    }//new progressbars
    for(int fragNo=0;fragNo<mols.length;fragNo++){
      if(debug!=null&&debug.getWillPrint())
        debug.println(""+fragNo+"/"+mols.length+" fragment:");
      final SelectionMolecule frag = mols[fragNo];
      final myMolecule mol = new myMolecule(frag,debug);
      final FuseBuilder builder = new FuseBuilder(mol);
      if(debug!=null&&debug.getWillPrint()){
        debug.incLevel("Given molecule:");
        mol.printout(debug);
        debug.decLevel();
      }
      int iterIndex=0;
      boolean newIterRequired=false;
      

      // Each fragment tries the parameter sets in list order. Result 1 stores coordinates and
      // energies and stops; result 2 moves to the next set while one remains. Result 3, or a 2 on
      // the last set, marks the whole clean as failed. With three sets, failing twice and then
      // succeeding stores the third result.
      do{
        CleanCheck.BuildParamLog paramlog = null;
        if(OPT_DEBUG_BUILDPARAMLOG)
          paramlog = new CleanCheck.BuildParamLog(mol.a);
          
        String finalsfile = null;
          
        if(OPT_DEBUG_WRITEFINALS){
          // With prefix conformers and fragment 2 this gives conformers.2.sdf.
          finalsfile=OPT_DEBUG_FINALSFILEPREFIX+"."+fragNo+".sdf";
        }//writeconfs
          
        final FuseBuilder.CleanParams ap = (FuseBuilder.CleanParams)params.get(iterIndex);
        if(CleanArgs.cltracer!=null){
          CleanArgs.cltracer.changeTaskID(3,fragNo);
          debug = CleanArgs.getDebug(); //repoll
        }//cltracer
        // makeCoords2 returns 1 for success, 2 for failure and 3 for cancel, as the printout below
        // labels them; this fragment's sub-monitor is passed when one exists.
        final int cleanRes = builder.makeCoords2(paramlog,ap,finalsfile,pmons==null?null:pmons[fragNo],Clean3D.OPT_fillMolWithConformers);
        if(debug!=null&&debug.getWillPrint()){
          debug.printB("Cleaner result:");
          switch(cleanRes){
            case 1:debug.println("OK.");break;
            case 2:debug.println("FAILED.");break;
            case 3:debug.println("CANCELLED.");break;
          }//switch
        }
        
        if(paramlog!=null){
          System.err.println("PARAMLOG EXPORT");
          paramlog.print();
          paramlog.evalParamLog().printout();
          
          try{
            // The parameter log is saved with Java serialization to prefix.fragNo.bin; write
            // errors are only printed.
            FileOutputStream out = new FileOutputStream(OPT_DEBUG_PARAMLOGPREFIX+"."+fragNo+".bin");
            ObjectOutputStream s = new ObjectOutputStream(out);
            s.writeObject(paramlog);
            s.flush();
            s.close();
          }catch(Exception e){
            System.err.println("Exception: "+e.getMessage());
            e.printStackTrace();
          }
          if(debug!=null&&debug.getWillPrint()){
            debug.incLevel("Paramlog exported");
            paramlog.renderToHTML(debug);
            debug.decLevel();
            
          }
              
        }//paramlog
        
        newIterRequired = false;
        if(cleanRes==1)
          confDesc.storeResults(fragNo, builder.getCoordinates(), builder.getEnergies());
        
        if(cleanRes==2 && params.size()>iterIndex+1){
          iterIndex++;
          newIterRequired = true;
        }//if(params.size()>iterIndex+1)
        if(!((cleanRes==1)||newIterRequired))
          allOK = false;
      }while(newIterRequired);
      // Each fragment's sub-monitor is closed when its retry loop ends, whatever the result.
      if(pmons!=null)
        pmons[fragNo].close();
    }//fragments constructing
    // Stored conformer data is invalidated even when the clean failed. On success the fragments
    // are placed and coordinates written back, and conformers go into orig only when conformer
    // output was requested.
    ConformersDescriptor.invalidate(orig);
    if(allOK){
      confDesc.placeFragments();
      confDesc.writeCoordsBack(null,OPT_killflags,false);
      if(Clean3D.OPT_fillMolWithConformers){
        confDesc.storeInSourceStructure();
      }
    }
    return allOK;
  }//startClean2


  /**
   * Answers host queries by method name; conformer lists, descriptor checks (Boolean true or null)
   * and conformer rebuilding each take a Molecule argument. skiponelicensecheck sets
   * skipOneLicenseCheck only on its first request, and later requests leave it alone. Unknown
   * names print a message and return null.
   */
  public Object callback(String method, Object arg) {
    if(method.equals("calcConformers")){
      return ConformersDescriptor.getConformers((Molecule)arg,false);
    }
    if(method.equals("gethelpstring")){
      return CleanArgs.getDefaultHelpMessage();
    }
    if(method.equals("checkStructure")){
      boolean ok = ConformersDescriptor.checkConformersDescriptor((Molecule)arg,false);
      if(ok){
        return new Boolean(true);
      }
      return null;
    }
    if(method.equals("checkDescriptorPresence")){
      boolean ok = ConformersDescriptor.checkDescriptorPresence((Molecule)arg,false);
      if(ok){
        return new Boolean(true);
      }
      return null;
    }
    if(method.equals("retrieveConformers")){
      return ConformersDescriptor.constructConformers((Molecule)arg);
    }
    if(method.equals("skiponelicensecheck")){
      if(!skipOneLicenseCheckRequested){
        skipOneLicenseCheckRequested = true;
        skipOneLicenseCheck = true;
      }
    }else
    System.err.println("Clean3D callback method not found: "+method);
    return null;
  }//callback
  //STATIC METHODS
  protected static boolean skipOneLicenseCheck = false;
  /**
   * Both flags are set by the skiponelicensecheck callback, only on its first request.
   */
  protected static boolean skipOneLicenseCheckRequested = false;
  /**
   * Static form of the calcConformers callback.
   */
  public static Molecule[] calcConformers(Molecule molecule){
    return ConformersDescriptor.getConformers(molecule,false);
  }
  
  /**
   * Presents one build step's fragment as a standalone molecule for the optimizer. Atoms are
   * renumbered 0 to n-1 in fragAtoms order, and only bonds with both ends in the fragment are
   * kept. Coordinates are not copied; they are read from and written to a multiDim store set by
   * setStoreMultiDim.
   */
  public static class FragmentOptimizer implements Opt3D.MolCT{
    FragmentStore frags = null;
    int step = 0;
    int[] fragAtoms = null;
    /**
     * Indexed by molecule atom; holds the fragment-local index, or -1 for atoms outside the
     * fragment.
     */
    int[] atomToFragAtom = null;
    int[] anum=null;
    int[] borders=null,batom1=null,batom2=null;
    /**
     * Per local atom: neighbour local indices, the bond index toward each neighbour and that
     * bond's order, all at the same position.
     */
    int[][] ctab=null,blist=null,bolist=null;
    double[] atomCoordinateScratch=null;
    double[][] atomLocalCoordinateScratch=null;
    int[] atomNumberScratch=null;
    double[][] localDerivateScratch;
    //optCoordinates
    public static final int COORD_MULTIDIM = 1;
    /**
     * Stays -1 until setStoreMultiDim is called; before then coordinate reads and writes do
     * nothing and getMetric returns zeros.
     */
    int coordType = -1;
    multiDim coord = null;
    /**
     * When true, local atom indices are mapped through fragAtoms before coord is accessed, for a
     * store indexed by molecule atom.
     */
    boolean faProjNeed = false;
    int dim = 0;
    
    /**
     * Writes the fragment's atoms, bonds and connection lists to the debug printer as HTML tables.
     */
    public void printout(debugPrintout debug){
      debug.println("fragmentAtoms:");
      debug.printVector(fragAtoms);
      debug.println("AtomTFragment proj:");
      debug.printVector(atomToFragAtom);
      debug.print("<CENTER><B>Atoms</B></CENTER>");
      debug.print("Atoms: "+fragAtoms.length+"");
      debug.print("<TABLE BORDER=1><TR><TD></TD><TD><B>No</B></TD></TR>");
      for(int i=0;i<fragAtoms.length;i++){
        debug.print("<TR><TD><B>"+(i)+"</B></TD><TD>"+anum[i]+"</TD></TR>");
      }
      debug.print("</TABLE>");
      debug.print("<CENTER><B>BONDS</B></CENTER>");
      debug.print("Bonds: "+batom1.length+"");
      debug.print("<TABLE BORDER=1><TR><TD></TD><TD><B>A1</B></TD><TD><B>A2</B></TD><TD><B>Len</B></TD><TD><B>Type</B></TD><TD><B>Ring info</B></TD></TR>");
      for(int i=0;i<batom1.length;i++){
        debug.print("<TR><TD><B>"+(i)+"</B></TD><TD>"+batom1[i]+"</TD><TD>"+batom2[i]+"</TD><TD>"+borders[i]+"</TD></TR>");
      }
      debug.print("</TABLE>");
      debug.print("<CENTER><B>CTAB and BLIST</B></CENTER>");
      debug.print("<TABLE BORDER=1><TR><TD><B>Atom</B></TD><TD><B>Connected atoms</B></TD><TD><B>Connected bonds</B></TD><TD><B>Connected bond orders</B></TD></TR>");
      for(int i=0;i<ctab.length;i++){
        debug.print("<TR><TD><B>"+(i)+"</B></TD><TD>");
        for(int j=0;j<ctab[i].length;j++){
          debug.print(ctab[i][j]+(j<ctab[i].length-1?", ":""));
        }
        debug.print("</TD><TD>");
        for(int j=0;j<blist[i].length;j++){
          debug.print(blist[i][j]+(j<blist[i].length-1?", ":""));
        }
        debug.print("</TD><TD>");
        for(int j=0;j<bolist[i].length;j++){
          debug.print(bolist[i][j]+(j<blist[i].length-1?", ":""));
        }
        debug.print("</TD></TR>");
      }
      debug.print("</TABLE>");
    }//print out
    
    public void setStoreMultiDim(multiDim a,boolean fAP,int dim){
      coord = a;
      faProjNeed = fAP;
      this.dim = dim;
      coordType = COORD_MULTIDIM; 
    }//setMultidim
    /**
     * atoms and aTFA may be null, in which case they come from the build sequence for the given
     * step. For molecule atoms 0 to 4 and fragment atoms {1,3,4}, atomToFragAtom is [-1,0,-1,1,2],
     * and bond 3-4 becomes local bond 1-2.
     */
    public FragmentOptimizer(FragmentStore fs,int step,int[] atoms,int[] aTFA){
      frags = fs;
      this.step = step;
      if(atoms!=null)  this.fragAtoms = atoms;
      else             this.fragAtoms = frags.seq.getAtomsForCommand(step);
      if(aTFA!=null)   this.atomToFragAtom = aTFA;
      else             this.atomToFragAtom = frags.seq.getAtomsToFragAtomsTable(this.fragAtoms);
      myMolecule m = frags.seq.mol;
      //get atom numbers
      anum = new int[fragAtoms.length];
      for(int i=0;i<anum.length;i++)
        anum[i] = m.anum[fragAtoms[i]];
      //BONDS
      int fb=0;
      // A counting pass sizes the bond arrays exactly before the filling pass.
      for(int i=0;i<m.b;i++){
        if(atomToFragAtom[m.bat[0][i]]!=-1&&atomToFragAtom[m.bat[1][i]]!=-1)
          fb++;
      }
      this.borders = new int[fb];      
      this.batom1 = new int[fb];      
      this.batom2 = new int[fb];      
      this.ctab = new int[fragAtoms.length][];
      this.blist = new int [this.ctab.length][];
      this.bolist = new int[this.ctab.length][];
      int fbp=0;
      for(int i=0;i<m.b;i++){
        if (atomToFragAtom[m.bat[0][i]]!=-1&&atomToFragAtom[m.bat[1][i]]!=-1){
          borders[fbp]        = m.getBondOrder(i);
          batom1[fbp]         = atomToFragAtom[m.bat[0][i]];
          batom2[fbp]         = atomToFragAtom[m.bat[1][i]];
          fbp++;
        }
      }
      //CONNECTION TABLE
      for(int i=0;i<fragAtoms.length;i++){
        //count
        int ab=0;
        // Each ctab row is sized by counting neighbours inside the fragment, then filled in the
        // same order as the molecule's row.
        for(int j=0;j<m.ctab[fragAtoms[i]].length;j++){
          if(atomToFragAtom[m.ctab[fragAtoms[i]][j]]!=-1){
            ab++;
          }
        }//for j
        ctab[i]  = new int[ab];
        blist[i]  = new int[ab];
        bolist[i] = new int[ab];
        //fill
        ab = 0;        
        for(int j=0;j<m.ctab[fragAtoms[i]].length;j++){
          if(atomToFragAtom[m.ctab[fragAtoms[i]][j]]!=-1){
            ctab[i][ab] = atomToFragAtom[m.ctab[fragAtoms[i]][j]];
            ab++;
          }
        }//for j
        
      }//for atoms
      //BLIST
      for(int i=0;i<fb;i++){
        // For each local bond, finds the other atom's position in both endpoints' ctab rows and
        // records the bond index and order there, so blist and bolist line up with ctab. Each scan
        // stops at a match or at the row's end.
        boolean ok;
        //get from batom1
        ok = false;
        for(int j=0;!ok;j++){
          if(ctab[batom1[i]][j]==batom2[i]){
            blist[batom1[i]][j] = i;
            bolist[batom1[i]][j]= borders[i];
            ok = true;
          }
          if(j+1>=ctab[batom1[i]].length)
            ok = true;
        }//for
        //get from batom2
        ok = false;
        for(int j=0;!ok;j++){
          if(ctab[batom2[i]][j]==batom1[i]){
            blist[batom2[i]][j] = i;
            bolist[batom2[i]][j]= borders[i];
            ok = true;
          }
          if(j+1>=ctab[batom2[i]].length)
            ok = true;
        }//for
        
      }//for bonds
      
    }//FragmentOptimizer()

    //-----------------<OPTIMIZATION INTERFACE>--------------------------


    public void derivateUpdatedNotification() {
      return;
    }//derivateUpdatedNotification()
    /**
     * Scratch arrays are created on first request and reused. The coordinate scratch has dim
     * entries, and the local ones have four rows of three. askCoordinates(int) and setCoordinates
     * use atomCoordinateScratch, which exists only after this getter has been called.
     */
    public double[] getAtomCoordinateScratch(){
      if(atomCoordinateScratch==null)
        atomCoordinateScratch = new double[dim];
       return atomCoordinateScratch;
    }//getAtomCoordinateScratch()
    
    public double[][] getAtomLocalCoordinateScratch(){
      if(this.atomLocalCoordinateScratch==null)
        atomLocalCoordinateScratch = new double[4][3];
      return atomLocalCoordinateScratch;
    }//getAtomLocalCoordinateScratch()
    public int[] getAtomNumberScratch(){
      if(this.atomNumberScratch==null)
        atomNumberScratch = new int[4];
      return atomNumberScratch;
    }//getAtomNumberScratch()
    
    public int[] getAtomNumbers(){
      return anum;
    }//getAtomNumbers()
    public int[] getBAtom1(){ 
      return batom1;
    }//getBAtom1()
    public int[] getBAtom2(){
      return batom2;
    }//getBAtom2()
    public int[][]   getBOlist()  {
      return bolist;
    }//getBOlist()
    /**
     * Returns the local bond index joining a1 and a2 by scanning a1's row, or -1 if they are not
     * bonded.
     */
    public int       getBond(int a1, int a2)   {
      int ret = -1;
      for(int i=0;i<this.ctab[a1].length && ret==-1;i++)
        if(ctab[a1][i]==a2) ret=blist[a1][i];
      return ret;
    }//getBond
    public int[] getBondOrders(){
      return borders;
    }//getBondOrders()
    public int[][]  getCtab(){
      return ctab;
    }//getCtab()
    /**
     * Copies the first dim coordinates of the atom and zero-fills the rest of out, so reading a
     * 2-dimensional store into a 3-element array gives z = 0.
     */
    public void askCoordinates(int atomIndex,double[] out){
      if(coordType==COORD_MULTIDIM){
        if(faProjNeed){
          atomIndex = fragAtoms[atomIndex];
        }//fa proj
        for(int i=0;i<dim;i++)
          out[i] = coord.getV(atomIndex,i);
        for(int i=dim;i<out.length;i++)
          out[i] = 0;
      }//coordType == COORD_MULTIDIM
    }//askCoordinates()
    /**
     * Writes atomCoordinateScratch back for atom n, mapping through fragAtoms when needed.
     */
    public void setCoordinates(int n){
      if(coordType==COORD_MULTIDIM){
        if(faProjNeed){
          n = fragAtoms[n];
        }//fa proj
        for(int i=0;i<dim;i++)
          coord.putV(n,i,atomCoordinateScratch[i]);
      }//coordType == COORD_MULTIDIM
    }//setCoordinates()
    public void askCoordinates(int i){
      askCoordinates(i,atomCoordinateScratch);
    }//askCoordinates()
    public double[][] getLocalDerivateScratch(){
      if(localDerivateScratch==null)
        localDerivateScratch = new double[4][3];
      return localDerivateScratch;
    }//getLocalDerivateScratch()
    /**
     * Fills atomLocalCoordinateScratch for the first n atoms listed in atomNumberScratch. Up to 3
     * dimensions the raw coordinates are used. In higher dimensions the first atom becomes the
     * origin, and the others are expressed in a metric-orthonormal basis built from their offsets,
     * giving 3D local coordinates.
     */
    public void askLocalCoordinates(int n){
      if(dim<=3)
        for(int i=0;i<n;i++){
          askCoordinates(atomNumberScratch[i],atomLocalCoordinateScratch[i]);
        }//for conected
      else {
        //get local coord.
        for(int i=0;i<3;i++){
          atomLocalCoordinateScratch[0][i] = 0.0;
        }

        if (n<=1) return;
        // The scratch arrays have four rows, so at most four atoms are used.
        if (n>4) n=4;

        double[] metric = getMetric();
        double[][] c = new double[n][dim];
        //axis generation
        for(int i=0;i<n;i++){
          this.askCoordinates(atomNumberScratch[i],c[i]);
        }
        // Each axis b[i] starts as atom i+1's offset from atom 0, has its components along earlier
        // axes removed, and is scaled to unit metric length unless that length is at most EPS.
        // Rows then hold the projections of each offset on those axes: with three atoms, row 1 is
        // (d1, 0, 0) and row 2 is (x, y, 0).
        double[][] b = new double[n-1][];
        for(int i=0;i<n-1;i++){
          b[i] = V.minus(c[i+1],c[0]);
          for(int j=0;j<i;j++){
            V.minusWriteBackToa(b[i], V.dot(V.dotUsingMetric(b[i],b[j],metric),b[j]));
          }//for j
          double l = V.dotUsingMetric(b[i],metric);
          if(Math.abs(l)>EPS)
            V.normalize(b[i],Math.sqrt(Math.abs(l)));
        }//for i
        for (int i=0;i<n-1;i++){
          for (int j=0;j<3;j++){
            atomLocalCoordinateScratch[i+1][j] = (j<n-1)?V.dotUsingMetric(V.minus(c[i+1],c[0]),b[j],metric):0.0;
          }//for j
        }//for i
      }//else if dim>3
      
    }//askLocalCoordinates()
    /**
     * Returns the per-dimension weights used as the inner-product metric; all zeros unless a
     * multiDim store is set.
     */
    public double[] getMetric(){
      
      double[] ret = new double[dim];
      if(coordType==COORD_MULTIDIM){
        for(int i=0;i<dim;i++){
          ret[i] = coord.getM(i);
        }
      }
      return ret;
    }//getMetric()

    public int[][] getBList() {
      return blist;
    }//getBList

    //-----------------</OPTIMIZATION INTERFACE>--------------------------
    
  }//class FragmentOptimizer 
  
  
  
  
  public static class ProgressTool{
    public static boolean cancelled = false;
    public static boolean skipped = false;
    public static boolean canstep = false;
    public static boolean cango = false;
    public static FragmentStore store = null;
    /**
     * Wraps another canceller and adds its own flag: isCancelled is true once cancel() has been
     * called or when the wrapped canceller says so. canIStep is passed through unchanged, and the
     * wrapped canceller must not be null.
     */
    public static class ExtendedCanceller implements Canceller{
      Canceller canceller = null;
      boolean cancelled = false;
      public ExtendedCanceller(Canceller c){
        canceller = c;
      }//ctor
      public boolean canIStep(){
        return canceller.canIStep();
      }//canIStep
      public void cancel(){
        cancelled = true;
      }//cancel
      public boolean isCancelled(){
        return cancelled||canceller.isCancelled();
      }//isCancelled
      public Canceller getCanceller(){
        return canceller;
      }//getCanceller()
    }//ExtendedCanceller
    
    public interface Canceller{
      public boolean isCancelled();
      public boolean canIStep();
    }//Canceller

    public interface Pinger {
      public void ping();
    }//Pinger
    
    
    
    public static void showProgressPanel(){
      
    }//showProgressPanel
    public static void closeProgressPanel(){
      
    }//closeProgressPanel
    public static void addMessage(String s){
      
    }//addMessage
    public static void setLimits(int min,int max){
      
    }//setLimits
    public static void indeterminateProgressBar(){
      
    }//indeterminateProgressBar
    public static void setProgress(int i){
      
    }//setProgress
    public static void showStructure(){
      
    }//showStructure
    public static void enableSkip(){
      
    }//enableSkip
    public static void disableSkip(){
      
    }//disableSkip

  }//ProgressTool
  
  
  
  /**
   * Filled on first use through classForName and reused afterwards.
   */
  static Class classSelectionMolecule; //cached class lookup
  static Class classConformerPlugin; //cached class lookup
  
  /**
   * Turns a missing class into NoClassDefFoundError, an unchecked error, so the cached class
   * lookups in checkGeometry, calculateDreiding and the licence check need no try block.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}//class Clean3D
