package zenteto;

/** A program run through the agent: prints its arguments and the property k, then stays a while. */
public class TargetMain {
	public static void main(String[] args) throws Exception {
		System.out.println("TargetMain args=" + java.util.Arrays.toString(args) + " k=" + System.getProperty("k"));
		Thread.sleep(Long.parseLong(System.getProperty("stay", "0")));
	}
}
