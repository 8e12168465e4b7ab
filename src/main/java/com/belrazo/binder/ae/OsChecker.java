/*
 * Sorts a computer entry by its OS type so the list can pick an icon. A null entry answers false
 * to both questions, and an entry that matches neither falls through to the generic image in the
 * list.
 */
package com.belrazo.binder.ae;

import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.FolderEntry;

/***************************************************************************
 *         
 * Class to organize OS check facility 
 *        
 ***************************************************************************/
public class OsChecker 
{

	public static boolean isWindows(FolderEntry platform)
	{
		boolean flag = false;
		if (platform != null) {
			BinderTypes.OsType type = platform.getType();
			// Windows covers exactly four enum values: 7, 8, Vista and XP. Any other Windows value
			// counts as neither Windows nor Mac.
			flag = (type == BinderTypes.OsType.OS_TYPE_WINDOWS_7
					|| type == BinderTypes.OsType.OS_TYPE_WINDOWS_8
					|| type == BinderTypes.OsType.OS_TYPE_WINDOWS_VISTA
					|| type == BinderTypes.OsType.OS_TYPE_WINDOWS_XP); 
		}
		
		return flag;
	}

	public static boolean isMac(FolderEntry platform)
	{
		boolean flag = false;
		if (platform != null) {
			BinderTypes.OsType type = platform.getType();
			flag = (type == BinderTypes.OsType.OS_TYPE_MAC);
		}
		
		return flag;
	}

	
} /*** END OF THE CLASS ***/
