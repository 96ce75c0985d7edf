// Stand-in for the runtime of the protector that had turned IsaacActivity.onCreate into native
// code. onCreate is Java again, so there is nothing to load.
package np.dcc.protect;

public class EntryPoint {
    public static void stub(int id) {}
}
