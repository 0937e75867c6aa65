package mivitix;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Shows the values of a ReleaseInfo class, in a window or as text.
 */
public class JReleaseInfoViewer
{
    private final ReleaseInfo info;

    public JReleaseInfoViewer(Class<? extends ReleaseInfo> infoClass) throws Exception
    {
        info = infoClass.newInstance();
    }

    // The label and value of each line, in the order both views show them
    private String[][] lines()
    {
        return new String[][] {
            {"Project", info.getProject()},
            {"Version", info.getVersion()},
            {"Build number", info.getBuildNumber()},
            {"Build date", String.valueOf(info.getBuildDate())},
            {"Build time stamp", info.getBuildTimeStamp()},
            {"Build revision", info.getBuildRevision()},
            {"Build host", info.getBuildHost()},
            {"Company", info.getCompany()},
            {"Copyright", info.getCopyright()},
            {"Mail", info.getMail()},
            {"Home", info.getHome()},
        };
    }

    // Opens a window that lists every value; closing it ends the program
    public void showInfo() throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                String[][] lines = lines();
                JPanel panel = new JPanel(new GridLayout(lines.length, 2, 12, 4));
                panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
                for (String[] line : lines)
                {
                    panel.add(new JLabel(line[0] + ":"));
                    panel.add(new JLabel(line[1]));
                }
                JFrame frame = new JFrame(info.getProject() + " " + info.getVersion());
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.getContentPane().add(panel);
                frame.pack();
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            }
        });
    }

    // Prints every value to standard output, one a line
    public void showText()
    {
        for (String[] line : lines())
        {
            System.out.println(line[0] + ": " + line[1]);
        }
    }
}
