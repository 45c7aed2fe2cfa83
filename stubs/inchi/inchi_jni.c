/*
 * Stand-in for the maker's InChI native library (libinchi.so in inchi-native-linux.jar),
 * which is not to be had. It exports the native method callInchiC of
 * beldetia.marvin.modules.Inchi and hands the work to the InChI program of Debian's package
 * libinchi-bin (inchi-1, installed there as inchi_main), passing the arguments on:
 *     inputFile outputFile logFile problemFile -switch ...
 * That program leaves out the InChI-to-structure switches (-InChI2Struct, -OutputSDF, "use
 * classic interface"); for those two, and for an empty structure, on which that program crashes,
 * this file calls the InChI library (libinchi1) itself and writes the same output and problem
 * files.
 * Built by the pom with gcc against the JDK's jni.h and packed as inchi-native-linux.jar.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/wait.h>
#include <unistd.h>
#include <inchi_api.h>

static int has_switch(int argc, char **argv, const char *name)
{
    int i;
    for (i = 4; i < argc; i++) {
        if ((argv[i][0] == '-' || argv[i][0] == '/') && !strcasecmp(argv[i] + 1, name)) {
            return 1;
        }
    }
    return 0;
}

/* Runs the InChI program on the arguments; its console output goes to the log file only. */
static void run_program(int argc, char **argv, FILE *prb)
{
    int status = -1;
    pid_t pid = fork();
    if (pid == 0) {
        char **args = calloc(argc + 2, sizeof(char *));
        int fd = open("/dev/null", O_WRONLY);
        dup2(fd, 1);
        dup2(fd, 2);
        memcpy(args + 1, argv, argc * sizeof(char *));
        args[0] = "inchi-1";
        execvp(args[0], args);
        args[0] = "inchi_main";
        execvp(args[0], args);
        _exit(127);
    }
    if (pid < 0 || waitpid(pid, &status, 0) < 0 || !WIFEXITED(status)
            || WEXITSTATUS(status) == 127) {
        fprintf(prb, "The InChI program (inchi-1 or inchi_main of libinchi-bin) did not run.\n");
    }
}

/* Copies record n (counted from 1) of the input file to the problem file. */
static void copy_record(const char *path, long n, FILE *prb)
{
    FILE *in = fopen(path, "r");
    char *line = NULL;
    size_t size = 0;
    long rec = 1;

    while (in != NULL && rec <= n && getline(&line, &size, in) > 0) {
        if (rec == n) {
            fputs(line, prb);
        }
        rec += !strncmp(line, "$$$$", 4);
    }
    free(line);
    if (in != NULL) {
        fclose(in);
    }
}

/*
 * Debian's program tells of a structure that gives no InChI only in its log ("Error ... (No
 * InChI...) structure #n"); the problem file is meant to hold such structures, so each goes there.
 */
static void report_failures(char **argv, FILE *prb)
{
    FILE *log = fopen(argv[2], "r");
    char *line = NULL, *p;
    size_t size = 0;

    while (log != NULL && getline(&line, &size, log) > 0) {
        if ((!strncmp(line, "Error", 5) || !strncmp(line, "Fatal Error", 11))
                && (p = strstr(line, "structure #")) != NULL) {
            copy_record(argv[0], atol(p + 11), prb);
        }
    }
    free(line);
    if (log != NULL) {
        fclose(log);
    }
}

/*
 * A structure without atoms, with -WarnOnEmptyStructure: Debian's program writes its empty InChI
 * and then crashes, so the InChI library gives it here. Returns 0 for any other input.
 */
static int empty_structure(int argc, char **argv)
{
    FILE *in = fopen(argv[0], "r"), *out;
    char line[256] = "", opts[4096] = "";
    inchi_Input inp;
    inchi_Output res;
    int i;

    for (i = 0; in != NULL && i < 4 && fgets(line, sizeof(line), in) != NULL; i++) {
    }
    if (in != NULL) {
        fclose(in);
    }
    if (i < 4 || atoi(line) != 0 || !has_switch(argc, argv, "WarnOnEmptyStructure")
            || (out = fopen(argv[1], "w")) == NULL) {
        return 0;
    }
    for (i = 4; i < argc; i++) {
        snprintf(opts + strlen(opts), sizeof(opts) - strlen(opts), " %s", argv[i]);
    }
    memset(&inp, 0, sizeof(inp));
    memset(&res, 0, sizeof(res));
    inp.szOptions = opts;
    GetINCHI(&inp, &res);
    fprintf(out, "%s\n", res.szInChI ? res.szInChI : "");
    if (res.szAuxInfo != NULL && *res.szAuxInfo) {
        fprintf(out, "%s\n", res.szAuxInfo);
    }
    FreeINCHI(&res);
    fclose(out);
    return 1;
}

/* InChI2Struct: an InChI and the AuxInfo of the structure restored from it. */
static void inchi_to_aux(const char *line, FILE *out, FILE *prb)
{
    inchi_InputINCHI in;
    inchi_OutputStruct st;
    inchi_Input inp;
    inchi_Output res;
    int ret;

    memset(&st, 0, sizeof(st));
    memset(&res, 0, sizeof(res));
    in.szInChI = (char *)line;
    in.szOptions = "";
    ret = GetStructFromINCHI(&in, &st);
    if (ret != inchi_Ret_OKAY && ret != inchi_Ret_WARNING) {
        fprintf(prb, "%s\n%s\n", line,
                st.szMessage && *st.szMessage ? st.szMessage : "not a valid InChI");
    } else {
        inp.atom = st.atom;
        inp.stereo0D = st.stereo0D;
        inp.szOptions = "";
        inp.num_atoms = st.num_atoms;
        inp.num_stereo0D = st.num_stereo0D;
        ret = GetINCHI(&inp, &res);
        if (ret != inchi_Ret_OKAY && ret != inchi_Ret_WARNING) {
            fprintf(prb, "%s\n%s\n", line,
                    res.szMessage && *res.szMessage ? res.szMessage : "no structure");
        } else {
            fprintf(out, "%s\n%s\n", res.szInChI, res.szAuxInfo);
        }
        FreeINCHI(&res);
    }
    FreeStructFromINCHI(&st);
}

/* OutputSDF: the structure kept in an AuxInfo line as an SDfile record. */
static void aux_to_sdf(const char *line, FILE *out, FILE *prb)
{
    inchi_Input inp;
    InchiInpData data;
    int i, j, k, nbonds = 0, niso = 0, *iso_atom, *iso_mass;

    memset(&inp, 0, sizeof(inp));
    memset(&data, 0, sizeof(data));
    data.pInp = &inp;
    i = Get_inchi_Input_FromAuxInfo((char *)line, 0, 0, &data);
    if (i != inchi_Ret_OKAY && i != inchi_Ret_WARNING) {
        fprintf(prb, "%s\n%s\n", line, data.szErrMsg);
        Free_inchi_Input(&inp);
        return;
    }
    for (i = 0; i < inp.num_atoms; i++) {
        for (j = 0; j < inp.atom[i].num_bonds; j++) {
            nbonds += inp.atom[i].neighbor[j] > i;
        }
        for (j = 1; j <= NUM_H_ISOTOPES; j++) {
            niso += inp.atom[i].num_iso_H[j];
        }
    }
    /* each isotopic hydrogen (1H, D, T) becomes an atom of its own, bound to its atom */
    iso_atom = malloc((niso + 1) * sizeof(int));
    iso_mass = malloc((niso + 1) * sizeof(int));
    for (i = 0, niso = 0; i < inp.num_atoms; i++) {
        for (j = 1; j <= NUM_H_ISOTOPES; j++) {
            for (k = 0; k < inp.atom[i].num_iso_H[j]; k++, niso++) {
                iso_atom[niso] = i;
                iso_mass[niso] = j;
            }
        }
    }
    fprintf(out, "\n  InChI\n\n%3d%3d  0  0  0  0  0  0  0  0999 V2000\n", inp.num_atoms + niso,
            nbonds + niso);
    /*
     * The library gives the hydrogen count (else -1) of an atom with isotopic hydrogens, and of
     * one whose count is unusual; for the latter the valence field (15: none) fixes it.
     */
    for (i = 0; i < inp.num_atoms; i++) {
        for (j = 0, k = inp.atom[i].num_iso_H[0]; j < inp.atom[i].num_bonds; j++) {
            k += inp.atom[i].bond_type[j];
        }
        for (j = 1; j <= NUM_H_ISOTOPES; j++) {
            k = inp.atom[i].num_iso_H[j] ? -1 : k;
        }
        fprintf(out, "%10.4f%10.4f%10.4f %-3s 0  0  0  0  0%3d  0  0  0  0  0  0\n",
                inp.atom[i].x, inp.atom[i].y, inp.atom[i].z, inp.atom[i].elname,
                inp.atom[i].num_iso_H[0] < 0 || k < 0 ? 0 : k ? k : 15);
    }
    for (i = 0; i < niso; i++) {
        k = iso_atom[i];
        fprintf(out, "%10.4f%10.4f%10.4f H   0  0  0  0  0  0  0  0  0  0  0  0\n",
                inp.atom[k].x, inp.atom[k].y, inp.atom[k].z);
    }
    for (i = 0; i < inp.num_atoms; i++) {
        for (j = 0; j < inp.atom[i].num_bonds; j++) {
            /* wedges keep their codes; a negative one starts at the neighbour */
            int n = inp.atom[i].neighbor[j], stereo = inp.atom[i].bond_stereo[j];
            if (n > i) {
                fprintf(out, "%3d%3d%3d%3d\n", (stereo < 0 ? n : i) + 1,
                        (stereo < 0 ? i : n) + 1, inp.atom[i].bond_type[j], abs(stereo));
            }
        }
    }
    for (i = 0; i < niso; i++) {
        fprintf(out, "%3d%3d  1  0\n", iso_atom[i] + 1, inp.num_atoms + i + 1);
    }
    for (i = 0; i < inp.num_atoms; i++) {
        if (inp.atom[i].charge) {
            fprintf(out, "M  CHG  1 %3d %3d\n", i + 1, inp.atom[i].charge);
        }
        if (inp.atom[i].radical) {
            fprintf(out, "M  RAD  1 %3d %3d\n", i + 1, inp.atom[i].radical);
        }
        if (inp.atom[i].isotopic_mass > 0 && inp.atom[i].isotopic_mass < ISOTOPIC_SHIFT_FLAG / 2) {
            fprintf(out, "M  ISO  1 %3d %3d\n", i + 1, inp.atom[i].isotopic_mass);
        }
    }
    for (i = 0; i < niso; i++) {
        fprintf(out, "M  ISO  1 %3d %3d\n", inp.num_atoms + i + 1, iso_mass[i]);
    }
    fprintf(out, "M  END\n$$$$\n");
    free(iso_atom);
    free(iso_mass);
    Free_inchi_Input(&inp);
}

/* Runs one of the two conversions on each InChI or AuxInfo line of the input file. */
static void convert(char **argv, int to_sdf, FILE *prb)
{
    FILE *in = fopen(argv[0], "r");
    FILE *out = fopen(argv[1], "w");
    char *line = NULL;
    size_t size = 0;
    ssize_t len;

    if (in == NULL || out == NULL) {
        fprintf(prb, "Cannot open %s or %s\n", argv[0], argv[1]);
    } else {
        while ((len = getline(&line, &size, in)) > 0) {
            while (len > 0 && (line[len - 1] == '\n' || line[len - 1] == '\r')) {
                line[--len] = 0;
            }
            if (to_sdf && !strncmp(line, "AuxInfo=", 8)) {
                aux_to_sdf(line, out, prb);
            } else if (!to_sdf && !strncmp(line, "InChI=", 6)) {
                inchi_to_aux(line, out, prb);
            }
        }
    }
    free(line);
    if (in != NULL) {
        fclose(in);
    }
    if (out != NULL) {
        fclose(out);
    }
}

JNIEXPORT void JNICALL Java_beldetia_marvin_modules_Inchi_callInchiC(JNIEnv *env, jobject self,
                                                                     jobjectArray jargs)
{
    int argc = (*env)->GetArrayLength(env, jargs);
    char **argv = calloc(argc + 1, sizeof(char *));
    FILE *prb;
    int i;

    for (i = 0; i < argc; i++) {
        jstring s = (jstring)(*env)->GetObjectArrayElement(env, jargs, i);
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        argv[i] = strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    if (argc >= 4 && (prb = fopen(argv[3], "a")) != NULL) {
        if (has_switch(argc, argv, "InChI2Struct") || has_switch(argc, argv, "OutputSDF")) {
            convert(argv, has_switch(argc, argv, "OutputSDF"), prb);
        } else if (!empty_structure(argc, argv)) {
            fflush(prb);
            run_program(argc, argv, prb);
            report_failures(argv, prb);
        }
        fclose(prb);
    } else {
        run_program(argc, argv, stderr);
    }
    for (i = 0; i < argc; i++) {
        free(argv[i]);
    }
    free(argv);
}
