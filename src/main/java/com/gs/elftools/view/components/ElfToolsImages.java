/*
 * Creates all toolbar icon descriptors once, when the class is first used, as pairs with the same
 * file name: an enabled icon under elcl16 and a disabled one under dlcl16. Each path begins with
 * $nl$, so FileLocator can pick a locale-specific copy inside the plugin bundle.
 */
package com.gs.elftools.view.components;

import com.gs.elftools.Activator;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;

public class ElfToolsImages
{
    private static final String ICONS_PATH = "icons/";
    private static final String PATH_LCL = ICONS_PATH + "elcl16/";
    private static final String PATH_LCL_DISABLED = ICONS_PATH + "dlcl16/";

    public static final ImageDescriptor DESC_REFRESH = createIconDescriptor(PATH_LCL, "refresh.gif");
    public static final ImageDescriptor DESC_REFRESH_DISABLED = createIconDescriptor(PATH_LCL_DISABLED, "refresh.gif");

    public static final ImageDescriptor DESC_IMPORT = createIconDescriptor(PATH_LCL, "import.gif");
    public static final ImageDescriptor DESC_IMPORT_DISABLED = createIconDescriptor(PATH_LCL_DISABLED, "import.gif");

    public static final ImageDescriptor DESC_REMOVE = createIconDescriptor(PATH_LCL, "rem_co.gif");
    public static final ImageDescriptor DESC_REMOVE_DISABLED = createIconDescriptor(PATH_LCL_DISABLED, "rem_co.gif");

    public static final ImageDescriptor DESC_COLUMNS = createIconDescriptor(PATH_LCL, "columns.gif");
    public static final ImageDescriptor DESC_COLUMNS_DISABLED = createIconDescriptor(PATH_LCL_DISABLED, "columns.gif");

    public static final ImageDescriptor DESC_EXPORT = createIconDescriptor(PATH_LCL, "export.gif");
    public static final ImageDescriptor DESC_EXPORT_DISABLED = createIconDescriptor(PATH_LCL_DISABLED, "export.gif");

    private static ImageDescriptor createIconDescriptor(String prefix, String name)
    {
        URL url = makeIconURL(prefix, name);
        return ImageDescriptor.createFromURL(url);
    }

    private static URL makeIconURL(String prefix, String name)
    {
        // For example, PATH_LCL and refresh.gif give $nl$/icons/elcl16/refresh.gif.
        String path = "$nl$/" + prefix + name;
        // Looks only inside this plugin's bundle found through the activator; no override map is
        // passed.
        return FileLocator.find(Activator.getDefault().getBundle(), new Path(path), null);
    }
}
