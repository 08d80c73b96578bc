/*
 * Hosts the Keep inks panel through ST_TTaskLaunch and drives its ink-rule editor, which it
 * reaches through the private field mInkRules. The test changes the operator of the default
 * printing-method row, adds a second row and fills it. It then checks that launching returns the
 * rules as one compound predicate under INK_RULES. That predicate is saved under a second ticket
 * name and reloaded, which shows its text survives storage unchanged. An empty ticket is stored
 * under KeepInks/Default before the host is built.
 */
package com.dorviza.server.keepinks.panel;

import static com.dorviza.stubs.ST_TPanelTestKit.InstallTask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.stubs.ST_TStandIns;
import com.dorviza.stubs.ST_TTaskLaunch;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.awt.Container;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** The Keep inks panel, hosted as ST_TTaskLaunch hosts it, hands back the ink rules its editor makes. */
class KeepInksPanelTest
{
    @Test
    void inkRulesComeBackAndKeepInTheTicket() throws Exception
    {
        // Headless mode lets the Swing widgets be built with no display, and it has to be set
        // before any of them is created.
        System.setProperty("java.awt.headless", "true");
        ST_TStandIns.Start(Files.createTempDirectory("keepinks").toFile());
        // Registers the panel class under the same task name that the host below is built with.
        InstallTask("KeepInks", KeepInksPanel.class);
        AT_TProxy tickets = new AT_TProxy("localhost", true);
        tickets.Save("KeepInks/Default", new AT_TTicket());

        ST_TTaskLaunch host = new ST_TTaskLaunch("localhost", "KeepInks", null);
        // The editor is a private field, so it is read by reflection, and setAccessible is needed
        // before the get.
        Field f = KeepInksPanel.class.getDeclaredField("mInkRules");
        f.setAccessible(true);
        Container editor = (Container) f.get(host.GetPanel());
        // Child 0 of the editor holds the rule rows, and child 1 holds the buttons; the first of
        // those buttons adds a row, as the doClick below shows.
        Container rows = (Container) editor.getComponent(0);
        // no rules yet: the default, one printing method rule, whose methods are picked from a list
        assertEquals(1, rows.getComponentCount());
        Container first = (Container) rows.getComponent(0);
        // Within a row, component 1 is the operator combo and component 2 the value field; the
        // default row's value field is not editable.
        assertFalse(((JTextField) first.getComponent(2)).isEditable());
        ((JComboBox<?>) first.getComponent(1)).setSelectedItem(BG_TStringRule.Operator.NOT_EQUALS);
        ((JButton) ((Container) editor.getComponent(1)).getComponent(0)).doClick();
        // The click on the add button created this row at index 1.
        Container second = (Container) rows.getComponent(1);
        ((JTextField) second.getComponent(2)).setText("Varnish, Die");

        AT_TTicket back = host.Launch();
        // The rows are joined under AND in their order: the first row keeps printingmethod with
        // the new NOT_EQUALS and an empty value list, and the added row defaults to psname EQUALS
        // with the typed text.
        String rules = "AND[printingmethod NOT_EQUALS [], psname EQUALS [Varnish, Die]]";
        assertTrue(back.Parameters().get("INK_RULES") instanceof BG_TCompoundPredicate);
        assertEquals(rules, back.Parameters().get("INK_RULES").toString());
        // The edited ticket is stored under a different name from the default, so the reload can
        // only return what Launch produced.
        tickets.Save("KeepInks/Edited", back);
        assertEquals(rules, tickets.Load("KeepInks/Edited").Parameters().get("INK_RULES").toString());
    }
}
