/*
 * Opens the real ElfToolsView in an SWT shell with a deep-stubbed IViewSite, loads the sample ELF
 * and drives its widgets by setting values and firing SWT events by hand. The Activator is started
 * once with a mocked BundleContext before any view is made. Tests reach the filter bar as the
 * shell's first child and its controls by position, and read the toolbar actions the view added
 * through the mocked site.
 */
package com.gs.elftools.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.gs.elftools.Activator;
import com.gs.elftools.view.model.ElfSymbolItem;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.XMLMemento;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.BundleContext;

/**
 * The real view in an SWT shell (under Xvfb), with only the workbench's site mocked: filter, Clear,
 * and the column state kept in the memento.
 */
public class ElfToolsViewTest {
    /**
     * The current test's shell; open() replaces it and dispose() frees whichever is current.
     */
    private Shell shell;
    /**
     * Deep stubs return the same mocked toolbar manager on each
     * getActionBars().getToolBarManager() call, so the actions the view added can be captured
     * afterwards.
     */
    private IViewSite site;

    @BeforeClass
    public static void startPlugin() throws Exception {
        // getDefault stays set after the first start, since stop is never called here, so later
        // test classes in the same JVM skip this.
        if (Activator.getDefault() == null) {
            new Activator().start(mock(BundleContext.class, RETURNS_DEEP_STUBS));
        }
    }

    @After
    public void dispose() {
        if (shell != null) {
            shell.dispose();
        }
    }

    private ElfToolsView open(IMemento memento) throws Exception {
        shell = new Shell(Display.getDefault());
        site = mock(IViewSite.class, RETURNS_DEEP_STUBS);
        when(site.getShell()).thenReturn(shell);
        ElfToolsView view = new ElfToolsView();
        // init comes before createPartControl, in the workbench's order; a null memento means no
        // saved state.
        view.init(site, memento);
        view.createPartControl(shell);
        return view;
    }

    private ElfToolsView openLoaded() throws Exception {
        ElfToolsView view = open(null);
        view.loadElfFile(TestElf.sample());
        Display display = shell.getDisplay();
        // The input becomes a List only after queued events run, so the loop dispatches them,
        // sleeping 10 ms when none is waiting; after 10 seconds it stops and the assertions that
        // follow fail instead of hanging.
        for (long end = System.currentTimeMillis() + 10000; !(view.treeViewer.getInput() instanceof List)
                && System.currentTimeMillis() < end;) {
            if (!display.readAndDispatch()) {
                Thread.sleep(10);
            }
        }
        return view;
    }

    private String[] shownRoots(ElfToolsView view) {
        // Sorted, so the checks don't depend on the tree's own order.
        return Arrays.stream(view.treeViewer.getTree().getItems()).map(TreeItem::getText).sorted().toArray(String[]::new);
    }

    private Composite filterBar() {
        return (Composite) shell.getChildren()[0];
    }

    /**
     * Setting a button's selection in code sends no event, so the radio group is set by hand and
     * Selection is fired for the view to react.
     */
    private static void select(Button radio, Button... others) {
        radio.setSelection(true);
        for (Button b : others) {
            b.setSelection(false);
        }
        radio.notifyListeners(SWT.Selection, new Event());
    }

    @Test
    public void pluginXmlDeclaresTheView() throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get("plugin.xml")), "UTF-8");
        assertTrue(xml.contains("id=\"" + ElfToolsView.ID + "\""));
        assertTrue(xml.contains("class=\"" + ElfToolsView.class.getName() + "\""));
    }

    @Test
    public void filterByTypeAndByNameOrAddress() throws Exception {
        ElfToolsView view = openLoaded();
        Combo type = (Combo) filterBar().getChildren()[0];
        Text text = (Text) filterBar().getChildren()[2];
        Button name = (Button) filterBar().getChildren()[3];
        Button start = (Button) filterBar().getChildren()[4];
        Button end = (Button) filterBar().getChildren()[5];

        // Combo.select sends no event either; item 2 shows only the functions.
        type.select(2);
        type.notifyListeners(SWT.Selection, new Event());
        assertArrayEquals(new String[] { "add", "main", "reset" }, shownRoots(view));
        type.select(1);
        type.notifyListeners(SWT.Selection, new Event());
        // Item 1 shows the seven variables.
        assertEquals(7, shownRoots(view).length);

        // Text.setText sends a Modify event, so the filter applies at once; "CO" matches
        // lower-case names, so the name match ignores case.
        text.setText("CO");
        assertArrayEquals(new String[] { "color", "config", "counter_ptr" }, shownRoots(view));

        long[] add = TestElf.nm(TestElf.sample()).get("add");
        type.select(0);
        type.notifyListeners(SWT.Selection, new Event());
        select(start, name, end);
        // Hex without 0x, padded to 8 digits, matching the start address of add.
        text.setText(String.format("%08x", add[0]));
        assertArrayEquals(new String[] { "add" }, shownRoots(view));

        select(end, name, start);
        // The end address is start plus the nm size.
        text.setText(String.format("%08x", add[0] + add[1]));
        assertArrayEquals(new String[] { "add" }, shownRoots(view));
    }

    @Test
    public void clearEmptiesTreeFilterAndLabel() throws Exception {
        ElfToolsView view = openLoaded();
        ((Text) filterBar().getChildren()[2]).setText("config");
        ArgumentCaptor<IAction> actions = ArgumentCaptor.forClass(IAction.class);
        // The same mock the view added its actions to.
        IToolBarManager toolBar = site.getActionBars().getToolBarManager();
        verify(toolBar, atLeastOnce()).add(actions.capture());
        // The first action added shows the loaded file's name.
        IAction label = actions.getAllValues().get(0);
        assertEquals("sample.elf", label.getText());

        IAction clear = actions.getAllValues().stream().filter(a -> "Clear".equals(a.getText())).findFirst().get();
        clear.run();
        assertEquals(0, view.treeViewer.getTree().getItemCount());
        assertEquals("", ((Text) filterBar().getChildren()[2]).getText());
        // Trimmed, so only the file name has to be gone.
        assertEquals("", label.getText().trim());
        assertFalse(view.hasUsefulElf());
    }

    @Test
    public void newRootItemsReplaceTheShownOnes() throws Exception {
        ElfToolsView view = openLoaded();
        ((ElfSymbolContentProvider) view.treeViewer.getContentProvider())
                .setRootItems(new ArrayList<>(List.of(ElfSymbolItem.createVariable("other", "int", "4", "0x00001000", null))));
        assertArrayEquals(new String[] { "other" }, shownRoots(view));
    }

    @Test
    public void columnWidthsAndOrderComeBackFromTheMemento() throws Exception {
        ElfToolsView view = open(null);
        Tree tree = view.treeViewer.getTree();
        // Column 4 starts with width 0 and must still be 0 after the restore.
        assertEquals(0, tree.getColumn(4).getWidth());
        tree.getColumn(1).setWidth(123);
        // Eleven entries, with column 3 moved to the front.
        tree.setColumnOrder(new int[] { 3, 0, 1, 2, 4, 5, 6, 7, 8, 9, 10 });
        XMLMemento memento = XMLMemento.createWriteRoot("view");
        view.saveState(memento);
        // Disposed before open() makes a new shell, which @After then disposes.
        shell.dispose();

        tree = open(memento).treeViewer.getTree();
        assertEquals(123, tree.getColumn(1).getWidth());
        assertEquals(0, tree.getColumn(4).getWidth());
        assertArrayEquals(new int[] { 3, 0, 1, 2, 4, 5, 6, 7, 8, 9, 10 }, tree.getColumnOrder());
    }
}
