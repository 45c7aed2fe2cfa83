/*
 * Command-line entry point. No arguments opens an empty editor window, and one argument either
 * prints help for -h or opens a file ending in .xml. Anything else prints the usage text.
 */
package beldetia.config;

public class ConfigEditor {
    public static String ABOUT_MSG =   "XML Config (C) 2003 Example Corp. \n";
    public static String USE_MSG =   "Usage: config filename|-h \nOptions:\n"+
                                     "\t -h \t\t Display this help message\n"+
                                     "\t filename \t Input file name (File can also be chosen from the menu)\n";
    public static String HELP_MSG = ABOUT_MSG + USE_MSG;
    /**
     * The help and error messages share the same about line and usage text.
     */
    public static String WRONG_ARGS_MSG = ABOUT_MSG +"Incorrect usage or arguments\n" +  USE_MSG;

	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
        if (args.length == 0) {
            new ConfigDisplayFrame();
        } else if (args.length == 1) {
            String flg = args[0];
            if (flg.equals("-h")) {
                System.out.println(HELP_MSG);
            } else if (flg.endsWith(".xml")) {
                new ConfigDisplayFrame(flg);
            } else {
                System.out.println(WRONG_ARGS_MSG);
            }
        } else {
                System.out.println(WRONG_ARGS_MSG);
        }
	}

}
