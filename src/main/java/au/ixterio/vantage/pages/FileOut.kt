package au.ixterio.vantage.pages

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File

/**
 * Offers a file to the OS as a drag-and-drop file list holding just that file.
 */
internal class FileOut(private val file: File) : Transferable {
  private val flavor = DataFlavor.javaFileListFlavor

  override fun getTransferDataFlavors() = arrayOf(flavor)

  override fun isDataFlavorSupported(f: DataFlavor) = f == flavor

  /**
   * Returns a one-item list, the form javaFileListFlavor carries. Any other flavour throws.
   */
  override fun getTransferData(f: DataFlavor): Any =
    if (f == flavor) listOf(file) else throw UnsupportedFlavorException(f)
}
