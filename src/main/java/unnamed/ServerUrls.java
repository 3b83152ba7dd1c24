/*
 * Holds four static, reassignable server endpoint strings, each a PHP page on the same host.
 */
package unnamed;

public class ServerUrls{

	public static String buttonUrl="http://server.example/www/dflip_button.php"; 
	public static String listUrl="http://server.example/www/dflip_list.php";
	public static String mainUrl="http://server.example/www/dflip_main.php";
	public static String giftUrl="http://server.example/www/dflip_gift.php";
}
