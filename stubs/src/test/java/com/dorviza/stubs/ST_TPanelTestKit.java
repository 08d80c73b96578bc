package com.dorviza.stubs;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.util.List;

import javax.swing.AbstractButton;

/** What the option-panel tests share: installing a task with its panel, and reaching a panel's widgets. */
public final class ST_TPanelTestKit
{
    private ST_TPanelTestKit()
    {
    }

    /** Installs the task /Tasks/Instances/aTask with aPanel as its OptionPanel in the config tree of this host. */
    public static void InstallTask(String aTask, Class<?> aPanel) throws Exception
    {
        new CFS_TProxy("localhost").BranchAt("/Tasks").BranchAt("/Tasks/Instances").BranchAt("/Tasks/Instances/" + aTask)
            .SetAt("/Tasks/Instances/" + aTask + "/OptionPanel", aPanel.getName());
    }

    /**
     * Installs aTask with aPanel and a default ticket of the parameters aParams (key, value, ...), as
     * the installer does, and opens it as ST_TTaskLaunch does, for the job aJID (null for none).
     */
    public static ST_TTaskLaunch OpenTask(String aTask, Class<?> aPanel, String aJID, Object... aParams) throws Exception
    {
        InstallTask(aTask, aPanel);
        AT_TTicket t = new AT_TTicket();
        for (int i = 0; i < aParams.length; i += 2)
            t.Parameters().put(aParams[i], aParams[i + 1]);
        new AT_TProxy("localhost", true).Save(aTask + "/Default", t);
        return new ST_TTaskLaunch("localhost", aTask, aJID);
    }

    /** The panel's widget in its field aName. */
    @SuppressWarnings("unchecked")
    public static <T> T Widget(Object aPanel, String aName) throws Exception
    {
        Field f = aPanel.getClass().getDeclaredField(aName);
        f.setAccessible(true);
        return (T) f.get(aPanel);
    }

    /** The first component of the class aClass in the tree of aRoot, aRoot included; null when there is none. */
    public static <T> T Find(Component aRoot, Class<T> aClass)
    {
        return Find(aRoot, aClass, null);
    }

    /** As Find, where a non-null aText is also the text of the button found. */
    public static <T> T Find(Component aRoot, Class<T> aClass, String aText)
    {
        if (aClass.isInstance(aRoot) && (aText == null || aText.equals(((AbstractButton) aRoot).getText())))
            return aClass.cast(aRoot);
        if (aRoot instanceof Container)
            for (Component c : ((Container) aRoot).getComponents())
            {
                T found = Find(c, aClass, aText);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Adds every component of the class aClass in the tree of aRoot, aRoot included, to aFound, and returns it. */
    public static <T> List<T> FindAll(Component aRoot, Class<T> aClass, List<T> aFound)
    {
        if (aClass.isInstance(aRoot))
            aFound.add(aClass.cast(aRoot));
        if (aRoot instanceof Container)
            for (Component c : ((Container) aRoot).getComponents())
                FindAll(c, aClass, aFound);
        return aFound;
    }
}
