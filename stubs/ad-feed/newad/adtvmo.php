[{"appid": "org.example.chess", "imgurl": "http://www.ad-feed.example/chess.png"},
 {"appid": "org.example.radio", "imgurl": "http://www.ad-feed.example/radio.png"},
 {"appid": "org.example.recipes", "imgurl": "http://www.ad-feed.example/recipes.png"}]
