// Stand-in for the application that the starter launches, which is no part of this project:
// it only prints the arguments it received, one a line.
public class StandInApplication {

    public static void main(String[] args) {
        for (String arg : args) {
            System.out.println("[" + arg + "]");
        }
    }
}
