/*
 * Builds a Swing debugger frame that stacks a trace table, a register table and a flag table in
 * split panes, with a toolbar at the bottom whose buttons run the CPU for a fixed number of
 * instructions. The tables are built over fixed blank row arrays and handed, with the machine, CPU
 * and display, to a DebugController. Each toolbar action only calls that controller's
 * executeInstructions with its own count. Button icons are loaded through a class resolved by name
 * and cached in a static field, so the first image load fixes it for every later window.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;

/**
 * Frame to hold Debugger Windows
 */
public final class DebugWindow extends JFrame
{
    private Machine machine;
    private Cpu cpu;
    private Z80Display display;
    private String[] traceColumns = {"PC", "OPCODE", "MNEMONIC"};
    /**
     * Ten blank rows, so the trace table shows ten entries whatever the controller later writes
     * into it.
     */
    private Object[][] traceRows = {
            {" ", " ", " "}, {" ", " ", " "}, {" ", " ", " "}, {" ", " ", " "}, {" ", " ", " "},
            {" ", " ", " "}, {" ", " ", " "}, {" ", " ", " "}, {" ", " ", " "}, {" ", " ", " "}
    };
    private String[] registerColumns = {"A", "F", "B", "C", "D", "E", "H", "L", "IX", "IY", "R", "SP"};
    /**
     * Two blank rows under each register column.
     */
    private Object[][] registerRows = {
            {" ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " "},
            {" ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " "}
    };
    private String[] flagNames = {"SIGN", "ZERO", "BIT 5", "HC", "BIT 3", "PV", "NEG", "CARRY"};
    private Object[][] flagRows = {{" ", " ", " ", " ", " ", " ", " ", " "}, {" ", " ", " ", " ", " ", " ", " ", " "}};
    /**
     * Static, so it is shared by all windows; loadImage fills it on first use and reuses it
     * afterwards.
     */
    public static Class resourceClass;

    /**
     * Constructor
     *
     * @param machine  The machine
     * @param cpu      The CPU
     * @param display  The display
     */
    public DebugWindow(Machine machine, Cpu cpu, Z80Display display)
    {
        this.machine = machine;
        this.cpu = cpu;
        this.display = display;
        JTable registerTable = new JTable(registerRows, registerColumns);
        JTable flagTable = new JTable(flagRows, flagNames);
        JTable traceTable = new JTable(traceRows, traceColumns);
        JSplitPane traceSplitter;
        JSplitPane tableSplitter;

        // The register table sits above the flag table, and that pair sits below the trace table
        // in the outer splitter.
        tableSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(registerTable), new JScrollPane(flagTable));
        traceSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(traceTable), tableSplitter);

        // Extra height is split evenly between the registers and the flags, while the trace pane
        // gets three quarters of the outer split.
        tableSplitter.setResizeWeight(.5);
        traceSplitter.setResizeWeight(.75);

        // The controller receives the same table objects that are shown here, so the tables it
        // updates are the ones on screen.
        DebugController debugController = new DebugController(machine, cpu, display, registerTable, flagTable, traceTable);


        Container container = this.getContentPane();
        JPanel controlPanel = new JPanel();
        container.add(controlPanel, BorderLayout.SOUTH);

        // All six actions differ only in label, icon file and the instruction count they pass to
        // the controller.
        AbstractAction debug1Action = new AbstractAction("Execute 1 Instruction", new ImageIcon(this.loadImage("images/debug1.gif")))
        {
            public void actionPerformed(ActionEvent ae)
            {
                debugController.executeInstructions(1);
            }
        };
        AbstractAction debug10Action = new AbstractAction("Execute 10 Instructions", new ImageIcon(this.loadImage("images/debug10.gif")))
        {
            public void actionPerformed(ActionEvent ae)
            {
                debugController.executeInstructions(10);
            }
        };
        AbstractAction debug100Action = new AbstractAction("Execute 100 Instructions", new ImageIcon(this.loadImage("images/debug100.gif")))
        {
            public void actionPerformed(ActionEvent ae)
            {
                debugController.executeInstructions(100);
            }
        };
        AbstractAction debug1kAction = new AbstractAction("Execute 1000 Instructions", new ImageIcon(this.loadImage("images/debug1000.gif")))
        {
            public void actionPerformed(ActionEvent ae)
            {
                debugController.executeInstructions(1000);
            }
        };
        AbstractAction debug10kAction = new AbstractAction("Execute 10,000 Instructions", new ImageIcon(this.loadImage("images/debug10k.gif")))
        {
            public void actionPerformed(ActionEvent ae)
            {
                debugController.executeInstructions(10000);
            }
        };
        AbstractAction debug100kAction = new AbstractAction("Execute 100,000 Instructions", new ImageIcon(this.loadImage("images/debug100k.gif")))
        {
            public void actionPerformed(ActionEvent ae)
            {
                debugController.executeInstructions(100000);
            }
        };

        // Adding an Action to a JToolBar creates a button that takes the action's name and icon.
        JToolBar debugToolBar = new JToolBar();
        debugToolBar.add(debug1Action);
        debugToolBar.add(debug10Action);
        debugToolBar.add(debug100Action);
        debugToolBar.add(debug1kAction);
        debugToolBar.add(debug10kAction);
        debugToolBar.add(debug100kAction);

        // The toolbar goes at the bottom of the frame, and the split panes fill the center.
        container.add(debugToolBar, BorderLayout.SOUTH);

        container.add(traceSplitter, BorderLayout.CENTER);


        // Set window properties
        this.setTitle("Z80 Debugger");
        this.setSize(500, 375);
        // The frame stays at a fixed 500 by 375 pixels.
        this.setResizable(false);
    }

    /**
     * Load image helper
     *
     * @param s Image name
     * @return Image
     */
    private Image loadImage(String s)
    {
        // The class is resolved only on the first call; if the lookup fails, classForName throws
        // NoClassDefFoundError, so the constructor fails on its first icon.
        if (resourceClass == null)
        {
            resourceClass = classForName("z");
        }
        // The image name is resolved relative to the resolved class, as Class.getResource does.
        URL url = resourceClass.getResource(s);

        return Toolkit.getDefaultToolkit().getImage(url);
    }

    /**
     * Returns class.
     * @param className  Class name
     * @return The class.
     */
    public static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // The checked exception is rethrown as an Error, so callers need no try block.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
